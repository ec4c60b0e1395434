/*
 * Plain data holder: the three fields are set once in the constructor, and nothing in the class
 * exposes or changes them.
 */
package cc.zuv.ios.httpconn;

/**
 * The user entity that CoHttpConnExecutor posts as JSON.
 */
public class EntityUser {

	private long id;
	private String username;
	private String realname;

	public EntityUser(long id, String username, String realname) {
		this.id = id;
		this.username = username;
		this.realname = realname;
	}
}
