/*
 * Stand-in for the ad service's AdRequest: the ad service can't be had here.
 */
package com.google.ads;

public class AdRequest {
}
