/*
 * Downloads country, genre and station catalogues from a remote feed and stores them through the
 * filter and radio-station services, and resolves the stream addresses of a station from a
 * playlist. updateRadioList starts a background thread that loads countries, then genres, then
 * stations. Along the way it posts Bundle messages with a status and a progress value to the
 * registered Handler, then a final UPDATE_RADIO_STATIONS message. The volatile updating flag is
 * raised before the thread starts and cleared when it ends, so calls made during a run start
 * nothing. All requests share one HttpClient; the catalogue requests also share the get field, and
 * getResponse is called only from synchronized methods.
 */
package ru.symedor.radiocent.impl.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.symedor.radiocent.domain.IFilter;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.Country;
import ru.symedor.radiocent.impl.domain.Genre;
import ru.symedor.radiocent.impl.domain.RadioStationForUpdating;
import ru.symedor.radiocent.impl.exception.NetworkException;
import ru.symedor.radiocent.impl.utils.DecoderValue;
import ru.symedor.radiocent.impl.utils.StationUrlHolder;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IFiltersManagementService;
import ru.symedor.radiocent.service.INetworkManagementService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;

@SuppressLint("UseSparseArrays")
public class NetworkManagementService implements INetworkManagementService {

	public static final int AVAILABLE = 1;

	private static final String BITRATE_JSON_PARAM = "btr";

	private static final String COUNTRY_JSON_PARAM = "cntr";

	private static final String FILE = "file";

	/*
	 * JSON
	 */
	private static final String GENRE_JSON_PARAM = "gnr";

	private static final String ID_JSON_PARAM = "id";

	/**
	 * Batch size for station parsing: parsed stations are handed to radioMS each time this many
	 * have built up, and each batch moves progress forward by 5.
	 */
	public static final int MAX_COUNT_OBJECTS = 5000;

	private static final String NAME_JSON_PARAM = "nm";

	public static final int NOT_AVAILABLE = 0;

	private static final String NUMBER_OF_ENTRIES = "numberofentries";

	/**
	 * Bundle key for the percentage carried by PROGRESS_UPDATE messages; the thread sends 5 after
	 * countries and 10 after genres, and station batches send 15, 20 and so on.
	 */
	public static final String PROGRESS_COUNT = "progress_count";

	public static final int PROGRESS_UPDATE = 3;

	/**
	 * Bundle key whose value is PROGRESS_UPDATE for progress messages or UPDATE_RADIO_STATIONS for
	 * the closing message.
	 */
	public static final String STATUS_NM = "status";

	private static final String BITRATE = "bitrate";

	/*
	 * When this status equal UPDATE means you need to reflect
	 * results of updating
	 */
	public static final int UPDATE_RADIO_STATIONS = 2;

	/*
	 * Radio stations URLs
	 */
	private static final String URL_GET_RADIO_STREAM = "http://stream.station-feed.example/pls/";

	/*
	 * Sources to update
	 */
	private static final String URL_UPDATE_COUNTRIES_LIST = "http://xml.station-feed.example/country/";

	private static final String URL_UPDATE_GENRES_LIST = "http://xml.station-feed.example/genre/";

	private static final String URL_UPDATE_RADIO_LIST = "http://xml.station-feed.example/convert/?format=json";
	/**
	 * Prefix of the per-entry user agent key in the playlist, read as agent1, agent2 and so on,
	 * like file and bitrate.
	 */
	private static final String USER_AGENT = "agent";
	private static final int VALID_HTTP_STATUS_CODE = 200;

	/**
	 * Catalogue request in progress; getResponse aborts the previous one before replacing it.
	 */
	private HttpGet get;
	private IFactoryService factory;
	private IFiltersManagementService filterMS;
	private HttpClient httpClient;

	private boolean availableNetwork;

	/*
	 * Property of updating
	 */
	private volatile boolean updating;

	/*
	 * Handler connected to Updater
	 */
	private Handler updateStationHandler = null;
	private IPropertiesManagementService propertiesMS;
	private IRadioStationManagementService radioMS;

	/*
	 * Obtains the dependent services from the factory.
	 * @param context
	 */
	protected NetworkManagementService(Context context) {
		super();
		updating = false;
		availableNetwork = false;
		httpClient = new DefaultHttpClient();

		// propertiesMS is requested with a null argument, and all three services come from the
		// same factory instance.
		factory = FactoryService.getInstance(context);
		radioMS = factory.getRadioStationMS();
		propertiesMS = factory.getPropertiesMS(null);
		filterMS = factory.getFiltersMS();
	}

	/*
	 * Obtain new radio-stream URL. We filled special
	 * holder in this method.
	 * @param station
	 * @return
	 * @throws NetworkException
	 */
	@Override
	public synchronized String getRadioUrl(IRadioStation station)
			throws NetworkException {
		// If decoding throws NumberFormatException, the id stays 0 and the request goes to the
		// stream URL ending in 0.
		int stationId = 0;
		try {
			stationId = DecoderValue.decodeStationID(station.getId().toString());
		} catch (NumberFormatException e) {
		}
		HttpGet get = new HttpGet(URL_GET_RADIO_STREAM + stationId);
		try {
			HttpResponse res = httpClient.execute(get);
			if (res == null || res.getEntity() == null) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					res.getEntity().getContent()));
			String line;
			StringTokenizer token;
			Map<String, String> data = new HashMap<String, String>();
			// Each playlist line is split on '=' and keyed by its lowercased first part, so
			// "NumberOfEntries=2" is stored as numberofentries -> 2; lines without '=' are
			// skipped.
			while ((line = reader.readLine()) != null) {
				token = new StringTokenizer(line, "=");
				if (token.countTokens() > 1) {
					data.put(token.nextToken().toLowerCase(), token.nextToken());
				}
			}
			reader.close();
			if (data.isEmpty()) {
				return null;
			}
			try {
				// The result is delivered through StationUrlHolder rather than the return value,
				// which is null on every path; a body without an entry count leaves the holder
				// unchanged.
				if (data.get(NUMBER_OF_ENTRIES) == null) {
					return null;
				}
				int count = Integer.parseInt(data.get(NUMBER_OF_ENTRIES));
				// The holder is cleared only after the count parses, so with count 2 the loop
				// reads bitrate1/file1/agent1 and bitrate2/file2/agent2, and skips entries whose
				// bitrate is "-1".
				StationUrlHolder.clear();
				for (int i = 1; i <= count; i++) {
					if (!data.get(BITRATE + i).equals("-1")) {
						StationUrlHolder.addUrl(data.get(BITRATE + i),
								data.get(FILE + i), data.get(USER_AGENT + i));
					}
				}
				// Sorting after all entries are added orders the stored URLs by bitrate key,
				// highest first.
				StationUrlHolder.sortKeysDescending();

			} catch (NumberFormatException e) {
				return null;
			}

		} catch (ClientProtocolException e) {
			throw new NetworkException("Protocol exception. " + e.getMessage());
		} catch (IOException e) {
			throw new NetworkException("IO exception. " + e.getMessage());
		} catch (IllegalStateException e) {
			throw new NetworkException("Get URL, illegal state exception. "
					+ e.getMessage());
		} finally {
			// Runs on every path, including the returns and thrown NetworkExceptions, so the
			// connection is released.
			get.abort();
		}
		return null;
	}

	@Override
	public boolean internetIsAvailable() {
		return availableNetwork;
	}

	@Override
	public boolean isUpdating() {
		return updating;
	}

	/*
	 * Updates countries, genres and stations synchronously
	 * in the calling thread.
	 * @see
	 * ru.symedor.radiocent.service.INetworkManagementService#realUpdateRadioList
	 * ()
	 */
	@Override
	public void realUpdateRadioList() {
		// Runs in the calling thread with no progress messages; it neither touches the updating
		// flag nor records an update date.
		updateCountries();
		updateGenres();
		updateRadioStations(null);
	}

	@Override
	public void setNetworkAvailable(boolean available) {
		this.printDebug("Inet " + available);
		availableNetwork = available;
	}

	@Override
	public void setUpdateStationHandler(Handler updateStationHandler) {
		this.updateStationHandler = updateStationHandler;
	}

	/*
	 * Start updating in a separate thread,
	 * unless an update is already running.
	 * (non-Javadoc)
	 * @see ru.symedor.radiocent.service.INetworkManagementService#updateRadioList(Handler)
	 */
	@Override
	public void updateRadioList(Handler handler) {
		if (updating) {
			return;
		}
		// The handler is stored in the field that the thread reads before each message, so a later
		// setUpdateStationHandler call redirects messages still to come.
		updateStationHandler = handler;
		updating = true;
		UpdaterRadioStations updater = new UpdaterRadioStations();
		updater.start();
	}

	/*
	 * Return response from web
	 * @param url
	 * @return
	 */
	private BufferedReader getResponse(String url) {
		BufferedReader reader = null;
		if (get != null) {
			get.abort();
		}
		// A non-200 status or a protocol or IO failure aborts the request and returns null, and
		// callers treat null as "skip this step".
		get = new HttpGet(url);
		HttpResponse res;
		try {
			res = httpClient.execute(get);
			Log.d("myLog", new StringBuilder(String.valueOf(res
					.getStatusLine().getStatusCode())).toString());
			if (res.getStatusLine().getStatusCode() != VALID_HTTP_STATUS_CODE) {
				get.abort();
				return reader;
			}
		} catch (ClientProtocolException e) {
			Log.e("myLog", e.getMessage());
			get.abort();
			return reader;
		} catch (IOException e) {
			Log.e("myLog", e.getMessage());
			get.abort();
			return reader;
		}

		try {
			reader = new BufferedReader(new InputStreamReader(res.getEntity()
					.getContent()));
		} catch (IOException e) {
			Log.e("myLog", e.getMessage());
		}
		return reader;
	}

	/**
	 * Has an empty body, so the message built in setNetworkAvailable produces no output.
	 */
	private void printDebug(Object obj) {
	}

	/*
	 * Parse Countries from JSON String.
	 */
	private synchronized void updateCountries() {
		BufferedReader reader = getResponse(URL_UPDATE_COUNTRIES_LIST);
		if (reader == null) {
			return;
		}
		String line;
		StringBuilder data;
		JSONArray countriesJ;
		JSONObject countryO;
		try {
			data = new StringBuilder();
			// The whole body is joined into one string because the countries arrive as a single
			// JSON array.
			while ((line = reader.readLine()) != null) {
				data.append(line);
			}
			countriesJ = new JSONArray(data.toString());
			List<IFilter> countries = new ArrayList<IFilter>();
			for (int i = 0; i < countriesJ.length(); i++) {
				countryO = countriesJ.getJSONObject(i);
				countries.add(new Country(countryO.getInt(ID_JSON_PARAM),
						countryO.getString(NAME_JSON_PARAM)));
			}
			// The "All Countries" entry with id -1 is appended after the parsed ones, so the saved
			// list always contains it. A JSONException on any element skips saving, and the stored
			// countries stay as they were.
			countries.add(new Country(-1, "All Countries"));
			if (countries != null && !countries.isEmpty()) {
				filterMS.saveAllCountries(countries);
				Log.d("myLog", "Update countries is done");
			}
		} catch (JSONException e) {
			Log.e("myLog", e.getMessage());
		} catch (IOException e) {
			Log.e("myLog", e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e("myLog", e.getMessage());
			}
		}
	}

	/*
	 * Parse Genres from JSON String.
	 */
	private synchronized void updateGenres() {
		BufferedReader reader = getResponse(URL_UPDATE_GENRES_LIST);
		if (reader == null) {
			return;
		}
		String line;
		StringBuilder data;
		List<IFilter> genres;
		JSONArray genresJ;
		JSONObject genreO;
		try {
			data = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				data.append(line);
			}
			genres = new ArrayList<IFilter>();
			genresJ = new JSONArray(data.toString());
			for (int i = 0; i < genresJ.length(); i++) {
				genreO = genresJ.getJSONObject(i);
				genres.add(new Genre(genreO.getInt(ID_JSON_PARAM), genreO
						.getString(NAME_JSON_PARAM)));
			}
			// Mirrors updateCountries: the "All Genres" entry with id -1 comes last. A JSON or IO
			// error before this point leaves the stored genres unsaved.
			genres.add(new Genre(-1, "All Genres"));
			if (genres != null && !genres.isEmpty()) {
				filterMS.saveAllGenries(genres);
				Log.d("myLog", "Update genres is done");
			}
		} catch (JSONException e) {
			Log.e("myLog", e.getMessage());
		} catch (IOException e) {
			Log.e("myLog", e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e("myLog", e.getMessage());
			}
		}
	}

	/*
	 * Parse and store Radio stations, one JSON object per line.
	 * Progress is reported to handler, if there is one.
	 * Returns whether the stations were updated.
	 */
	private synchronized boolean updateRadioStations(Handler handler) {
		// Unlike the other catalogues, this body is read one JSON object per line, so memory holds
		// at most one batch rather than the whole list.
		BufferedReader reader = getResponse(URL_UPDATE_RADIO_LIST);
		if (reader == null) {
			return false;
		}
		// Starts at 10 because the thread has already reported 10 after genres; for example, 12000
		// lines send 15 and 20 and flush the last 2000 stations after the loop.
		int progress = 10;
		String line;
		List<IRadioStation> stations = new ArrayList<IRadioStation>();
		int i = 0;
		JSONObject stationO;
		try {
			// startUpdate is paired with endUpdate on success and on JSON or IO failure. Batches
			// already passed to addStationForUpdate before a bad line are not taken back.
			radioMS.startUpdate();
			while ((line = reader.readLine()) != null) {
				i++;
				stationO = new JSONObject(line);
				stations.add(new RadioStationForUpdating(stationO
						.getString(ID_JSON_PARAM), stationO
						.getString(NAME_JSON_PARAM), stationO
						.getString(GENRE_JSON_PARAM), stationO
						.getString(COUNTRY_JSON_PARAM), stationO
						.getString(BITRATE_JSON_PARAM)));
				if (stations.size() >= MAX_COUNT_OBJECTS) {
					radioMS.addStationForUpdate(stations);
					Log.d("myLog", "Writed stations: " + i);
					progress += 5;
					// A message is built for every batch but sent only when a handler was given,
					// which realUpdateRadioList never does.
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt(STATUS_NM, PROGRESS_UPDATE);
					data.putInt(PROGRESS_COUNT, progress);
					msg.setData(data);
					if (handler != null) {
						handler.sendMessage(msg);
					}
					// Clearing after each hand-off keeps the list at no more than
					// MAX_COUNT_OBJECTS entries.
					stations.clear();
				}
			}
			if (!stations.isEmpty()) {
				radioMS.addStationForUpdate(stations);
			}
			radioMS.endUpdate();
			Log.d("myLog", "Update stations is done");
			return true;
		} catch (JSONException e) {
			radioMS.endUpdate();
			Log.e("myLog", e.getMessage());
		} catch (IOException e) {
			radioMS.endUpdate();
			Log.e("myLog", e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e("myLog", e.getMessage());
			}
		}
		// Reached only after a caught exception, so the thread does not store a new update date.
		return false;
	}

	/*
	 * Class for update stations in another thread
	 */
	private class UpdaterRadioStations extends Thread {

		/*
		 * The main method of Thread
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Set again here in case the thread is started outside updateRadioList; the flag stays
			// raised until the last step of run.
			updating = true;
			updateCountries();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt(STATUS_NM, PROGRESS_UPDATE);
			data.putInt(PROGRESS_COUNT, 5);
			msg.setData(data);
			if (null != updateStationHandler) {
				updateStationHandler.sendMessage(msg);
			}
			updateGenres();
			msg = new Message();
			data = new Bundle();
			data.putInt(STATUS_NM, PROGRESS_UPDATE);
			data.putInt(PROGRESS_COUNT, 10);
			msg.setData(data);
			if (null != updateStationHandler) {
				updateStationHandler.sendMessage(msg);
			}
			// Receives the handler as it is at this moment, so batch progress goes to that handler
			// even if the field changes during the download.
			boolean updated = updateRadioStations(updateStationHandler);
			msg = new Message();
			data = new Bundle();
			// Sent whether or not the stations were updated, so the receiver learns the run ended
			// even after a failed download.
			data.putInt(STATUS_NM, UPDATE_RADIO_STATIONS);
			msg.setData(data);
			if (null != updateStationHandler) {
				updateStationHandler.sendMessage(msg);
			}
			if (updated) {
				propertiesMS.setUpdateStationsDate(new Date());
			}
			// Cleared only after all steps, so updateRadioList ignores new requests until the date
			// has been stored.
			updating = false;
		}
	}
}
