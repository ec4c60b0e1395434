/*
 * Keeps cookies in memory per host name for the whole process, shared by all connections and
 * responses through a lazily created singleton. put merges a new batch into a host's list, get
 * returns the stored list itself, and remove drops one cookie, one host or everything.
 */
package cc.zuv.ios.httpconn.httpok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpCookieStore {

	private static final Logger log = LoggerFactory.getLogger(OkHttpCookieStore.class);
	private static OkHttpCookieStore instance = null;
	public static synchronized OkHttpCookieStore instance() {
		if (instance == null) {
			instance = new OkHttpCookieStore();
		}
		return instance;
	}

	private OkHttpCookieStore() {
		
	}

    public synchronized void put(String host, List<Cookie> cookies) {
        log.debug("put: host {}, cookies size {}", host, cookies.size());
        // 去重
		Map<String, Cookie> map = new HashMap<String, Cookie>();
		for (Cookie cookie : cookies) {
			map.put(cookie.name(), cookie);
		}
		List<Cookie> oldCookies = allCookies.get(host);
		// A copy-on-write list lets a caller iterate a list returned by get while remove(host,
		// cookie) changes it.
		List<Cookie> newCookies = new CopyOnWriteArrayList<Cookie>();
		for (String newkey : map.keySet()) {
			newCookies.add(map.get(newkey));
		}
		if (oldCookies != null) {
			for (Cookie oldval : oldCookies) {
				if (!map.containsKey(oldval.name())) {
					newCookies.add(oldval);
				}
			}
		}
        allCookies.put(host, newCookies);
    }

    private Map<String, List<Cookie>> allCookies = new ConcurrentHashMap<String, List<Cookie>>();

    public List<Cookie> get(String host) {
    	log.debug("get: host {}", host);
        return allCookies.get(host);
    }

    /**
     * Flattens every host's list into a new list, so a cookie stored under two hosts appears
     * twice.
     */
    public List<Cookie> get() {
    	List<Cookie> cookies = new ArrayList<Cookie>();
        Set<String> hosts = allCookies.keySet();
        for (String host : hosts) {
        	cookies.addAll(allCookies.get(host));
        }
        return cookies;
    }

    public synchronized boolean remove(String host, Cookie cookie) {
		List<Cookie> cookies = allCookies.get(host);
    	if (cookie != null && cookies != null) {
    		return cookies.remove(cookie);
    	}
    	return false;
    }

    public boolean remove(String host) {
        allCookies.remove(host);
        return true;
    }

    public boolean remove() {
        allCookies.clear();
        return true;
    }
}
