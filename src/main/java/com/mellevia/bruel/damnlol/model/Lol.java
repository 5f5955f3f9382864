/*
 * Builds a serializable record of one image page. The constructor reads the screen width, then
 * calls parser, which downloads the page at url with HtmlCleaner, fills the title, image link,
 * previous link and random link through XPath, and builds the id and comment link from the url
 * alone. A parse step that finds no match throws, which fails the whole try and makes the
 * constructor retry. The parsing code does not set height, so it stays 0 unless setHeight is
 * called.
 */
package com.mellevia.bruel.damnlol.model;

import android.content.Context;
import android.view.WindowManager;

import java.io.Serializable;
import java.net.URL;

import org.apache.commons.lang3.StringEscapeUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * One image page and its parsed links. The constructor fetches and parses the page, and throws
 * when MAX_TRIES tries, a second apart, have all failed.
 */
public class Lol implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This count includes the first try, so 3 allows at most two retries and two one-second
	 * sleeps.
	 */
	private static final int MAX_TRIES = 3;

	/**
	 * ID
	 */
	private String id = "IMG_00000";

	/**
	 * URL de cette image
	 */
	private String url;

	/**
	 * Titre de cette image
	 */
	private String title;

	/**
	 * Lien de cette image
	 */
	private String imageLink;

	/**
	 * Hauteur de cette image
	 */
	private int height;

	/**
	 * Lien vers l'image precedente
	 */
	private String previousLink;

	/**
	 * Lien vers une image aléatoire
	 */
	private String randomLink;

	/**
	 * Lien vers les commentaires de cette image
	 */
	private String commentLink;
	
	/**
	 * Largeur de l'écran
	 */
	private int screenWidth;
	
	/**
	 * Indicateur si cette image est en cours de chargement
	 */
	private boolean isLoading;

	public Lol(final String theLink, final Context context) throws Exception {
		setLoading(false);

		WindowManager mWinMgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Must be read before parsing, because parseCommentLink puts screenWidth into the comment
		// link.
		screenWidth = mWinMgr.getDefaultDisplay().getWidth();

		setUrl(theLink);
		final HtmlCleaner cleaner = new HtmlCleaner();

		// Réessaie jusqu'à MAX_TRIES fois, puis renvoie la dernière erreur
		for (int tries = 1;; tries++)
			try {
				parser(cleaner);
				break;
			} catch (final Exception e) {
				e.printStackTrace();
				// The count is checked after the failure, so the third exception is rethrown at
				// once without a final sleep.
				if (tries == MAX_TRIES)
					throw e;
				Thread.sleep(1000);
			}

	}

	private void parser(final HtmlCleaner cleaner) throws Exception {
		// Each retry downloads the page again, and the setters then overwrite whatever an earlier
		// failed try had already stored.
		final TagNode document = cleaner.clean(new URL(url));

		parseId(url);
		parseTitle(document);
		parseImageLink(document);
		parsePreviousLink(document);
		parseRandomLink(document);
		parseCommentLink(url);
	}

	private void parseId(final String url) throws Exception {
		// Example: the prefix plus "funny-cat-1234.html" becomes "funny-cat-1234", which splits
		// into three pieces, and the last one gives "IMG_1234". If splitting leaves no piece,
		// indexing throws and the id falls back to a random number from 0 to 1000.
		if (!"http://m.damnlol.com/".equals(url))
			try {
				final String[] array = url.replace("http://m.damnlol.com/", "")
						.replace(".html", "").split("-");
				id = "IMG_" + array[array.length - 1];
			} catch (final Exception e) {
				id = "IMG_" + Math.round(Math.random() * 1000);
			}
	}

	private void parseTitle(final TagNode document) throws Exception {
		// Indexing [0] throws when the XPath matches nothing, and that fails the current try.
		final TagNode titleNode = (TagNode) document
				.evaluateXPath("//*[@id='viewer']/h2")[0];
		// Decodes HTML entities, so "&amp;" becomes "&".
		setTitle(StringEscapeUtils.unescapeHtml4(titleNode.getText().toString()));
	}

	private void parseImageLink(final TagNode document) throws Exception {
		setImageLink(((TagNode) document
				.evaluateXPath("//*[@id='viewer']/ul/li/span/img")[0])
				.getAttributeByName("src"));
	}

	private void parsePreviousLink(final TagNode document) throws Exception {
		// XPath indexes start at 1, so a[1] is the header's first link and parseRandomLink takes
		// the second.
		setPreviousLink(((TagNode) document
				.evaluateXPath("//*[@id='header']/div/a[1]")[0])
				.getAttributeByName("href"));
	}

	private void parseRandomLink(final TagNode document) throws Exception {
		setRandomLink(((TagNode) document
				.evaluateXPath("//*[@id='header']/div/a[2]")[0])
				.getAttributeByName("href"));
	}

	public void parseCommentLink(final String url) throws Exception {
		// The page path after the site prefix goes into the href parameter unencoded, and the
		// width parameter is set to screenWidth.
		String htmlLink = url.replace("http://m.damnlol.com/", "");
		String comment = "https://www.facebook.com/plugins/comments.php?api_key=YOUR_FACEBOOK_APP_ID&channel_url=https%3A%2F%2Fs-static.ak.fbcdn.net%2Fconnect%2Fxd_proxy.php%3Fversion%3D3%23cb%3Df1b0b637d8fa142%26origin%3Dhttp%253A%252F%252Fm.damnlol.com%252Ff155e8cbb06421a%26relation%3Dparent.parent%26transport%3Dpostmessage&href=http%3A%2F%2Fdamnlol.com%2F"+htmlLink+"&locale=en_US&numposts=4&sdk=joey&width="
				+ screenWidth
				+ "&colorscheme=dark#";

		setCommentLink(comment);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(final String imageLink) {
		this.imageLink = imageLink;
	}

	public String getPreviousLink() {
		return previousLink;
	}

	public void setPreviousLink(final String previousLink) {
		this.previousLink = previousLink;
	}

	public String getRandomLink() {
		return randomLink;
	}

	public void setRandomLink(final String randomLink) {
		this.randomLink = randomLink;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	public String getCommentLink() {
		return commentLink;
	}

	public void setCommentLink(final String commentLink) {
		this.commentLink = commentLink;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	
	@Override
	public String toString() {
		return "Lol@[Url='" + getUrl() + "';Title='" + getTitle()
				+ "';ImageLink='" + getImageLink() + "';PreviousLink='"
				+ getPreviousLink() + "';RandomLink='" + getRandomLink()
				+ "';CommentLink='" + getCommentLink() + "']";
	}

}
