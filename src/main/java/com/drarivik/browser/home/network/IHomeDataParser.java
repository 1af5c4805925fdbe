/*
 * Contract for turning a response body into a typed result, reporting bad or rejected data through
 * the checked ParseException2.
 */
package com.drarivik.browser.home.network;

public interface IHomeDataParser<T> {
	/**
	 * 数据解析异常
	 */
	public static class ParseException2 extends Exception {
		private static final long serialVersionUID = 7916661169324056286L;

		public ParseException2(String msg) {
			super(msg);
		}
	}

	public T parse(String dataStr) throws ParseException2;
}
