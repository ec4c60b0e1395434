/*
 * Holds one page of records: the item list, a total count and three figures named secidx, secnum
 * and seclen. Every field has a plain getter and setter; the no-argument constructor leaves the
 * list null and the numbers 0, and the two-argument one leaves the three figures 0.
 */
package cc.zuv.ios.support.provider.impl;

import java.util.List;

/**
 * 返回结果集对象
 */
public class ListData<T> {
	/* 记录总数 */
	private long count;
	/* 数据集合 */
	private List<T> list;
	/* 度量信息 */
	private long secidx;
	private long secnum;
	private long seclen;

	public ListData() {

	}

	public ListData(List<T> list, long count) {
		this.list = list;
		this.count = count;
	}

	public ListData(List<T> list, long count, long secidx, long secnum, long seclen) {
		this.list = list;
		this.count = count;
		this.secidx = secidx;
		this.secnum = secnum;
		this.seclen = seclen;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public long getSecidx() {
		return secidx;
	}

	public void setSecidx(long secidx) {
		this.secidx = secidx;
	}

	public long getSecnum() {
		return secnum;
	}

	public void setSecnum(long secnum) {
		this.secnum = secnum;
	}

	public long getSeclen() {
		return seclen;
	}

	public void setSeclen(long seclen) {
		this.seclen = seclen;
	}

}
