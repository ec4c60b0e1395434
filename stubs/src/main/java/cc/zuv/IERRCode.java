/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv;

/**
 * 错误码标记接口
 */
public interface IERRCode {
}
