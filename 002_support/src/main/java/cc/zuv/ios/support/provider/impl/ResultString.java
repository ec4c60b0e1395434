/*
 * Result whose payload is a String; each constructor hands its arguments to the base class, so the
 * base errcode rules apply unchanged.
 */
package cc.zuv.ios.support.provider.impl;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResultString extends Result<String> {
	public ResultString() {
		super();
	}

	public ResultString(String _result) {
		super(_result);
	}

	public ResultString(int _errcode, String _message) {
		super(_errcode, _message);
	}

	public ResultString(String _result, int _errcode, String _message) {
		super(_result, _errcode, _message);
	}
}
