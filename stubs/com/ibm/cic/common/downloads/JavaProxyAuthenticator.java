/* Replacement of the outside library's class, written for this project from its callers: the JVM authenticator; answers proxy (and other) requests from the CredentialStore or the credential prompter. */
package com.ibm.cic.common.downloads;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

public class JavaProxyAuthenticator extends Authenticator {
	public static final JavaProxyAuthenticator INSTANCE = new JavaProxyAuthenticator();

	/** Per thread: keys whose stored credentials were already tried (a new request means they failed). */
	private final ThreadLocal<Set<String>> fTried = new ThreadLocal<Set<String>>();
	/** Per thread: the caller handles server (401) authentication itself. */
	private final ThreadLocal<Boolean> fServerByCaller = new ThreadLocal<Boolean>();
	private final ThreadLocal<Boolean> fCanceled = new ThreadLocal<Boolean>();

	private JavaProxyAuthenticator() {
	}

	/** Starts a request on this thread; server authentication is then left to the caller. */
	void beginRequest() {
		fTried.set(new HashSet<String>());
		fCanceled.remove();
		fServerByCaller.set(Boolean.TRUE);
	}

	boolean inRequest() {
		return fServerByCaller.get() != null;
	}

	void endRequest() {
		fTried.remove();
		fServerByCaller.remove();
	}

	/** Whether a prompt was cancelled on this thread since beginRequest. */
	boolean wasCanceled() {
		return fCanceled.get() != null;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		String protocol = getRequestingProtocol();
		boolean proxy = getRequestorType() == RequestorType.PROXY
				|| (protocol != null && protocol.toUpperCase().startsWith("SOCKS")); //$NON-NLS-1$
		if (!proxy && fServerByCaller.get() != null)
			return null;
		CredentialRequested req = new CredentialRequested(getRequestingHost(), getRequestingPort(), getRequestingPrompt(), proxy);
		Set<String> tried = fTried.get();
		if (tried == null) {
			tried = new HashSet<String>();
			fTried.set(tried);
		}
		CredentialInfo info = CredentialStore.INSTANCE.get(req.getKey());
		if (info == null || !tried.add(req.getKey())) {
			// The proxy checks the credentials itself: a wrong answer brings the JVM back here.
			ICredentialValidator accept = new ICredentialValidator() {
				public IStatus validate(CredentialInfo c) {
					return Status.OK_STATUS;
				}
			};
			String msg = (proxy ? "The proxy " : "The server ") + req.getHost() + ':' + getRequestingPort() //$NON-NLS-1$ //$NON-NLS-2$
					+ " requires a user name and password" //$NON-NLS-1$
					+ (req.getRealm() == null || req.getRealm().length() == 0 ? "." : " (" + req.getRealm() + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				info = CredentialPrompter.INSTANCE.askCredentials(accept, msg, req, info);
			} catch (OperationCanceledException e) {
				fCanceled.set(Boolean.TRUE);
				return null;
			}
			if (info == null)
				return null;
			tried.add(req.getKey());
		}
		return new PasswordAuthentication(info.getUser(), info.getPassword().toCharArray());
	}
}
