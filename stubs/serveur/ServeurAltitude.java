/*
 * Stand-in for the elevation web service that PointGPS asks for the altitude of each point tapped
 * on the map (no served package gives real elevations): a plain HTTP server on this machine that
 * answers every location with one fixed elevation, ALTITUDE metres.
 * Start: java stubs/serveur/ServeurAltitude.java [port]
 */
package serveur;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServeurAltitude {
	public static final double ALTITUDE = 35.0;
	public static final String CHEMIN = "/maps/api/elevation/xml";

	public static HttpServer demarre(int port) throws IOException {
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext(CHEMIN, echange -> {
			String requete = echange.getRequestURI().getQuery();
			String lieu = "";
			for (String parametre : requete == null ? new String[0] : requete.split("&"))
				if (parametre.startsWith("locations="))
					lieu = parametre.substring("locations=".length());
			String[] latlng = (lieu + ",").split(",");
			byte[] reponse = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>OK</status>\n <result>\n"
					+ "  <location><lat>" + latlng[0] + "</lat><lng>" + (latlng.length > 1 ? latlng[1] : "") + "</lng></location>\n"
					+ "  <elevation>" + ALTITUDE + "</elevation>\n </result>\n</ElevationResponse>\n").getBytes(StandardCharsets.UTF_8);
			echange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			echange.sendResponseHeaders(200, reponse.length);
			try (OutputStream sortie = echange.getResponseBody()) {
				sortie.write(reponse);
			}
		});
		serveur.start();
		return serveur;
	}

	public static void main(String[] args) throws IOException {
		HttpServer serveur = demarre(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Setting ServeurAltitude: http://127.0.0.1:" + serveur.getAddress().getPort() + CHEMIN);
	}
}
