package nu.bi.binuproxy.http;

import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;

/**
 * Choose from primary and secondary proxies and validate.
 */
final class ProxyFinder{
	InetSocketAddress address;
	private URL url;

	public ProxyFinder() throws IllegalArgumentException{

		ProxySettings settings = BinuProxy.getSettings();
		String primary = settings.mDeployment.mProxy;
		// Candidates are tried in order: the primary first, then each secondary. Entries are
		// trimmed and the first one that accepts a TCP connect wins.
		String[] urls = (primary + "," + TextUtils.join(",", settings.mDeployment.mSecondaryProxies)).split(",");

		for (String proxy : urls){

			InetSocketAddress test = toSocketAddress(proxy.trim());

			if (isReachable(test)){

				address = test;

				break;

			}

		}

		// If none answers, the primary is used anyway, even though it is unreachable.
		if (address == null){

			address = toSocketAddress(primary);

		}

	}

	/**
	 * Get the url + port from a url string.
	 * @param proxy - the url to convert
	 * @return inet socket address
	 */
	private InetSocketAddress toSocketAddress(final String proxy){

		try{

			url = new URL(proxy);

			// getPort is -1 when the URL names no port. Port 80 is used then, whatever the scheme.
			if (url.getPort() < 0){

				url = new URL(url.getProtocol(),
								url.getHost(),
								80,
								url.getFile());

			}

			return new InetSocketAddress(url.getHost(), url.getPort());

		}catch(MalformedURLException e){

			// A null address makes isReachable fail, because Socket.connect rejects null, so
			// malformed entries are skipped.
			return null;

		}

	}

	/**
	 * Check for network reachability.
	 * @param address - position to check for active connection
	 * @return boolean
	 */
	private static boolean isReachable(final InetSocketAddress address){

		try{

			final Socket socket = new Socket();

			// Each candidate may take up to 2000 ms, so a full miss costs about 2 s per entry.
			socket.connect(address, 2000);
			socket.close();

			return true;

		}catch(Exception e){

			return false;

		}

	}

	@Override
	public String toString(){

		// url holds whichever proxy was parsed last, not necessarily the one in address, and
		// stays null when no entry parses.
		return String.valueOf(url);

	}

}
