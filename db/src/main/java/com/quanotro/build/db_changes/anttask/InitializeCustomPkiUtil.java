package com.quanotro.build.db_changes.anttask;

import com.quanotro.build.anttask.CustomTask;
import com.quanotro.sam.PkiUtilProvider;
import com.quanotro.sam.security.certificate.MdmKeyStore;
import com.quanotro.sam.security.certificate.PKIUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.apache.tools.ant.BuildException;

/**
 *	AntTask is responsible for  initializing PkiUtil with custom certificates issued in all signature mode and
 *	storing these certificates to files
 *  Usage :
 *	<pre>
 *	{@code
 *	<db_changes.InitializeCustomPkiUtil SIP_HOME="<value>"/>
 *	}
 *	</pre>
 */
public class InitializeCustomPkiUtil extends CustomTask {

	private String SIP_HOME = "";

	/**
	 * Description - getter method to retrieve sip home .
	 *
	 * @return String
	 */
	public String getSIP_HOME() {
		return SIP_HOME;
	}

	/**
	 * Description - setter method to set the sip home .
	 *
	 * @param SIP_HOME - set the sip home
	 */
	public void setSIP_HOME(String SIP_HOME) {
		this.SIP_HOME = SIP_HOME;
	}

	/**
	 *
	 * Description - Initialize PkiUtil with custom keys and persists the custom keys to files
	 *
	 * @throws CertificateEncodingException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private void initializePkiUtil() throws CertificateEncodingException,
			UnsupportedEncodingException, IOException {
		// The provider is built from the SIP_HOME attribute, so the attribute must be set before
		// the task runs; it defaults to an empty string, not null.
		PkiUtilProvider provider = PkiUtilProvider.getInstance(getSIP_HOME());
        PKIUtil pkiUtil = provider.getPkiUtil();
		// One certificate is fetched and written per entry in AddApplicationUsers.usersToAdd, so
		// an empty list writes no files and still succeeds.
		for (String user : AddApplicationUsers.usersToAdd) {
			Certificate certificate = pkiUtil.getCertificate(user);
			MdmKeyStore.writeCertificateToFile(certificate, user, getSIP_HOME()+File.separator+MdmKeyStore.CERT_RELATIVE_PATH );
		}
	}

	@Override
	protected void run() throws BuildException {
		try {
			initializePkiUtil();
		} catch (CertificateEncodingException | IOException e) {
			// Only the message is kept, so the stack trace of the original exception is not
			// carried into the build failure.
			throw new BuildException(e.getLocalizedMessage());
		}

	}

	public static void main(String args[]) {
		// Run standalone, SIP_HOME stays at its empty default, so paths resolve from the empty
		// home.
		InitializeCustomPkiUtil pkiutil = new InitializeCustomPkiUtil();
		pkiutil.run();
	}
}
