/*
 * Result whose payload is a Boolean, with constructors matching the base class.
 */
package cc.zuv.ios.support.provider.impl;

import javax.xml.bind.annotation.XmlRootElement;

/** 布尔结果对象 **/
@XmlRootElement
public class ResultBoolean extends Result<Boolean> {
	public ResultBoolean() {
		super();
	}

	public ResultBoolean(Boolean _result) {
		super(_result);
	}

	public ResultBoolean(int _errcode, String _message) {
		super(_errcode, _message);
	}

	/**
	 * Here false also counts as failure: null or false stores the given code and message with
	 * payload false, and only true gives errcode 1.
	 */
	public ResultBoolean(Boolean _result, int _errcode, String _message) {
		if (_result == null || !_result) {
			this.setErrcode(_errcode);
			this.setMessage(_message);
			this.set_result(false);
		} else {
			this.setErrcode(1);
			this.setMessage("操作成功."); //$NON-NLS-1$
			this.set_result(_result);
		}
	}
}
