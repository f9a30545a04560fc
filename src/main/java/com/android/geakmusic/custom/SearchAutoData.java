package com.android.geakmusic.custom;

/**
 * One search history entry. setContent returns this object so an entry can be built and added in
 * one expression.
 */
public class SearchAutoData {
	private String content = "";

	public String getContent() {
		return content;
	}

	public SearchAutoData setContent(String content) {
		this.content = content;
		return this;
	}
}
