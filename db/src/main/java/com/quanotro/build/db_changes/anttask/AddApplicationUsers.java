package com.quanotro.build.db_changes.anttask;

import java.util.Collections;
import java.util.List;

/**
 * The application users that InitializeCustomPkiUtil issues certificates for.
 */
public class AddApplicationUsers {

	/**
	 * aeadmin is the principal of the ActiveVOS security domain.
	 */
	public static final List<String> usersToAdd = Collections.singletonList("aeadmin");
}
