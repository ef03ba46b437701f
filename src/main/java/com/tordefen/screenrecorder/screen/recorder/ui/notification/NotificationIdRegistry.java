/*
 * Hands out notification ids per tag and remembers which ids each tag has issued, using a
 * concurrent map from tag to list.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NotificationIdRegistry {

	/**
	 * Tag：相同类型的Notification把该TAG下同类型的Notification管理起来
	 */
	static final Map<String, List<Integer>> entrySet = new ConcurrentHashMap<>();

	/**
	 * Ids count down from the last one issued for the tag: first 2147483646 (Integer.MAX_VALUE -
	 * 1), then 2147483645, and so on, wrapping back to 2147483646 after 0. An empty list restarts
	 * at 2147483646. A non-empty list continues from its last entry, not its lowest.
	 */
	static int nextId(String tag) {
		int id;
		if (entrySet.get(tag) != null) {
			List<Integer> list = entrySet.get(tag);

			if (list.size() > 0) {
				id = list.get(list.size() - 1);
				if (id == 0) {
					id = Integer.MAX_VALUE - 1;
				} else {
					id--;
				}
				list.add(id);
			} else {
				list.add(Integer.MAX_VALUE - 1);
				id = Integer.MAX_VALUE - 1;
			}
		} else {
			List<Integer> list = new ArrayList<>();
			list.add(Integer.MAX_VALUE - 1);
			entrySet.put(tag, list);
			id = Integer.MAX_VALUE - 1;
		}
		return id;
	}

	/**
	 * Returns the live list, or null for an unknown tag.
	 */
	static List<Integer> getIds(String tag) {
		return entrySet.get(tag);
	}

	static void removeTag(String tag) {
		if (entrySet.get(tag) != null) {
			entrySet.remove(tag);
			Logger.info("dnime", "Remove by tag:" + tag);
		} else {
			Logger.info("dnime", "Map doesnot contain the tag:" + tag);
		}
	}

	static void removeId(String tag, Integer id) {
		if (entrySet.get(tag) != null) {
			Logger.info("dnime", "Remove notification id by tag : " + tag + ", id:" + id);
			// id is an Integer, so remove(Object) is called, dropping the first matching value
			// rather than an entry at that index.
			boolean rm = entrySet.get(tag).remove(id);
			Logger.info("dnime", "Remove notification id : " + rm);
		} else {
			Logger.info("dnime", "Map doesnot contain the tag:" + tag);
		}
	}

}
