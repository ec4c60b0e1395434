/*
 * Carries an HTTP status, an application error code, a message and a payload; errcode 1 means
 * success, and the no-argument and payload constructors start with 1 and the success message.
 * status is filled in after parsing through the ProviderResult methods, while isHttpSuccess and
 * isSuccess test the two codes apart, so a reply can pass one check and fail the other.
 */
package cc.zuv.ios.support.provider.impl;

import cc.zuv.IERRCode;
import cc.zuv.ios.support.HttpState;
import cc.zuv.ios.support.provider.ProviderResult;

/**
 * 结果对象封装
 */
public class Result<T> implements IResult<T>, IERRCode, ProviderResult {

	/** HTTP状态码 **/
	private int status;
	/** 操作是否成功,1表示成功,其他值表示错误码 **/
	private int errcode;
	/** 返回成功失败描述信息,成功多数返回“操作成功”,不重要可不关注,处理逻辑根据errcode字段判断 **/
	private String message;
	/** 返回结果 **/
	private T _result;

	public Result() {
		this.errcode = 1;
		this.message = "操作成功."; //$NON-NLS-1$
	}

	public Result(T _result) {
		this.errcode = 1;
		this.message = "操作成功."; //$NON-NLS-1$
		this._result = _result;
	}

	public Result(int _errcode, String _message) {
		this.errcode = _errcode;
		this.message = _message;
	}

	/**
	 * A non-null payload wins: the given code and message are dropped for 1 and the success text,
	 * and only a null payload keeps them. E.g. (null, 500, "x") gives errcode 500, while ("ok",
	 * 500, "x") gives errcode 1.
	 */
	public Result(T _result, int _errcode, String _message) {
		if (_result == null) {
			this.errcode = _errcode;
			this.message = _message;
		} else {
			this.errcode = 1;
			this.message = "操作成功."; //$NON-NLS-1$
		}
		this._result = _result;
	}

	@Override
	public int status() {
		return this.status;
	}

	@Override
	public void status(int status) {
		this.status = status;
	}

	/**
	 * 获取失败错误码
	 * 
	 * @return
	 */
	public int getErrcode() {
		return this.errcode;
	}

	public void setErrcode(int _errcode) {
		this.errcode = _errcode;
	}

	/**
	 * 获取成功失败描述
	 * 
	 * @return
	 */
	public String getMessage() {
		return this.message;
	}

	public void setMessage(String _message) {
		this.message = _message;
	}

	/**
	 * 获取返回结果
	 * 
	 * @return
	 */
	public T get_result() {
		return this._result;
	}

	public void set_result(T _result) {
		this._result = _result;
	}

	/**
	 * 判断HTTP是否成功
	 * 
	 * @return true:HTTP请求成功
	 */
	public boolean isHttpSuccess() {
		return HttpState.SC_OK == this.status;
	}

	/**
	 * 判断是否请求成功
	 * 
	 * @return true:请求成功
	 */
	public boolean isSuccess() {
		return 1 == this.errcode;
	}
}
