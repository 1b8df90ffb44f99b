package com.norranor.ringtones.sb.naturesb.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the rating server at http://ratings.example/resources/rating/, the maker's server,
 * which can't be had here. It keeps the votes in memory, on a free port of this machine. The app
 * reaches it as its HTTP proxy, so a request names the server's absolute URI.
 * <ul>
 * <li>GET .../rating/{app}/{id}/{rating} records a vote and answers {"rating": average of that
 * id's votes}</li>
 * <li>GET .../rating/{app} answers {"ratings":[{"id":id,"rating":average},...]} for every voted
 * id of that app</li>
 * </ul>
 */
public class RatingServer implements HttpHandler {

	private static final String PATH = "/resources/rating/";

	/** Votes by app, then by id. */
	private final Map<String, Map<String, List<Integer>>> mVotes = new TreeMap<String, Map<String, List<Integer>>>();
	private final HttpServer mServer;

	public RatingServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext(PATH, this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Records one vote and returns the new average of that id's votes.
	 */
	public synchronized double vote(String app, String id, int rating) {
		Map<String, List<Integer>> appVotes = mVotes.get(app);
		if (appVotes == null) {
			appVotes = new TreeMap<String, List<Integer>>();
			mVotes.put(app, appVotes);
		}
		List<Integer> idVotes = appVotes.get(id);
		if (idVotes == null) {
			idVotes = new ArrayList<Integer>();
			appVotes.put(id, idVotes);
		}
		idVotes.add(rating);
		return average(idVotes);
	}

	private synchronized String ratings(String app) {
		StringBuilder json = new StringBuilder("{\"ratings\":[");
		Map<String, List<Integer>> appVotes = mVotes.get(app);
		if (appVotes != null) {
			for (Map.Entry<String, List<Integer>> entry : appVotes.entrySet()) {
				if (json.charAt(json.length() - 1) != '[') {
					json.append(',');
				}
				json.append("{\"id\":").append(entry.getKey()).append(",\"rating\":")
						.append(average(entry.getValue())).append('}');
			}
		}
		return json.append("]}").toString();
	}

	private static double average(List<Integer> votes) {
		double sum = 0;
		for (int vote : votes) {
			sum += vote;
		}
		return sum / votes.size();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
		String body = null;
		int status = 200;
		try {
			if (path.length == 3) {
				body = "{\"rating\":" + vote(path[0], path[1], Integer.parseInt(path[2])) + "}";
			} else if (path.length == 1) {
				body = ratings(path[0]);
			} else {
				status = 404;
			}
		} catch (NumberFormatException e) {
			status = 400;
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
