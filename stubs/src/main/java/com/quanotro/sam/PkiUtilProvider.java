// Stand-in for the hub's security library, which can't be had here: only the members the tasks call.
package com.quanotro.sam;

import com.quanotro.sam.security.certificate.PKIUtil;

import java.io.File;

/**
 * Hands out the PKIUtil of a hub home.
 */
public class PkiUtilProvider {

	private final PKIUtil pkiUtil;

	private PkiUtilProvider(String sipHome) {
		pkiUtil = new PKIUtil(new File(sipHome, "resources" + File.separator + "pkiutil.p12"));
	}

	public static PkiUtilProvider getInstance(String sipHome) {
		return new PkiUtilProvider(sipHome);
	}

	public PKIUtil getPkiUtil() {
		return pkiUtil;
	}
}
