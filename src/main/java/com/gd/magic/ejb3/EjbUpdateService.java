/*
 * Deletes entities of a named class whose ids arrive as one comma-separated string.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import java.util.StringTokenizer;

public class EjbUpdateService implements Service {

	EjbService ejbService = MagicFactory.getService(EjbService.class);

	/**
	 * For "3,7", ids 3 and 7 are removed in turn; a non-numeric token throws after earlier ids
	 * were removed.
	 */
	public void del(String entity, String ids) {
		if (ids == null) {
			throw new MagicException("请选择需要删除的对象");
		}
		StringTokenizer st = new StringTokenizer(ids, ",");
		while (st.hasMoreTokens()) {
			long id = Long.parseLong(st.nextToken());
			ejbService.removeById(entity, id);
		}
	}
}
