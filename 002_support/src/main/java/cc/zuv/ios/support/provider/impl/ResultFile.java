/*
 * Result whose payload is a File; file() and file(File) read and write that payload, which lets
 * the batch uploader check the file exists before sending and put it back on the parsed reply.
 */
package cc.zuv.ios.support.provider.impl;

import java.io.File;

import javax.xml.bind.annotation.XmlRootElement;

import cc.zuv.ios.support.provider.implb.IResultBatch;

@XmlRootElement
public class ResultFile extends Result<File> implements IResultBatch {
	public ResultFile() {
		super();
	}

	public ResultFile(File _result) {
		super(_result);
	}

	public ResultFile(int _errcode, String _message) {
		super(_errcode, _message);
	}

	public ResultFile(File _result, int _errcode, String _message) {
		super(_result, _errcode, _message);
	}

	public File file() {
		return this.get_result();
	}

	public void file(File file) {
		this.set_result(file);
	}
}
