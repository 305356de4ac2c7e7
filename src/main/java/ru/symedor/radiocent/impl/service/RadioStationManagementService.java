/*
 * Wraps three DAOs for stations, bookmarks and history, which are created and set up in the
 * constructor and rebuilt by reconnectToBase. A station list refresh runs as a call sequence.
 * startUpdate opens a transaction and clears all stations. addStationForUpdate saves batches and
 * sets flagUpdate. endUpdate commits if any batch was added and otherwise rolls back. Count and
 * filter methods build SQL where-clauses as strings, escaping only the free-text name part, and
 * pass them to the station DAO.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import java.util.Date;
import java.util.List;
import java.util.Random;

import ru.symedor.radiocent.dao.IBookmarkDao;
import ru.symedor.radiocent.dao.IHistoryDao;
import ru.symedor.radiocent.dao.IRadioStationDao;
import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.dao.BookmarkDao;
import ru.symedor.radiocent.impl.dao.HistoryDao;
import ru.symedor.radiocent.impl.dao.RadioStationDao;
import ru.symedor.radiocent.impl.domain.HistoryRadio;
import ru.symedor.radiocent.service.IRadioStationManagementService;
import ru.obnolio.utilcommons.StringUtils;

public class RadioStationManagementService implements IRadioStationManagementService {
	private IBookmarkDao bookmarkDao;
	private IRadioStationDao radioStationDao;
	private IHistoryDao historyDao;
	/**
	 * True once addStationForUpdate has run since the last endUpdate; endUpdate reads it to choose
	 * commit or rollback, then resets it.
	 */
	private boolean flagUpdate = false;
	
    /**
     * Lock held only by getCountStation, so concurrent count queries run one at a time.
     */
    private Object getCountLocker = new Object();
    
	/**
	 * Each DAO must have setUp called before use; reconnectToBase repeats the same steps.
	 */
	protected RadioStationManagementService(Context context) {
		radioStationDao = new RadioStationDao(context);
		radioStationDao.setUp();
		
		bookmarkDao = new BookmarkDao(context);
		bookmarkDao.setUp();
		
		historyDao = new HistoryDao(context);
		historyDao.setUp();
	}
	
	@Override
	public void addBookmark(IRadioStation radioStation) {
		if (radioStation!=null) {
			// The existing bookmark is deleted first, so adding a station that is already
			// bookmarked replaces the entry rather than adding a second one.
			bookmarkDao.delete(radioStation);
			bookmarkDao.save(radioStation);
		}
	}

	@Override
	public void addHistory(IRadioStation radioStation) throws SQLiteException {
		if (radioStation!=null) {
			historyDao.delete(radioStation);
			// Any earlier history entry for the station is removed, so the station keeps one entry
			// stamped with the current time.
			historyDao.save(radioStation, new Date());
		}
	}

	@Override
	public boolean addOrRemoveBookmark(IRadioStation radioStation) {
		// Toggles the bookmark: returns true when it was saved and false when an existing one was
		// removed. Unlike addBookmark, there is no null check.
		IRadioStation current = bookmarkDao.getByRadioStation(radioStation);
		boolean isAdded = true;
		if (current==null) {
			bookmarkDao.save(radioStation);
			isAdded = true;
		} else {
			bookmarkDao.delete(radioStation);
			isAdded = false;
		}
		return isAdded;
	}

	@Override
	public void addStationForUpdate(List<IRadioStation> radioStations) {
		// May be called many times between startUpdate and endUpdate; every call sets the flag.
		radioStationDao.save(radioStations);
		flagUpdate = true;
	}

	@Override
	public void endUpdate() {
		// Commits only if at least one batch was saved; an update with no stations rolls back, so
		// the deleteAll from startUpdate is not committed.
		if (flagUpdate) {
			radioStationDao.closeSuccessTransaction();
		} else {
			radioStationDao.rollbackTransaction();
		}
		flagUpdate = false;
	}

	@Override
	public List<IRadioStation> getAllBookmarks() {
		return bookmarkDao.getAll();
	}

	@Override
	public List<HistoryRadio> getAllHistory() {
		return historyDao.getAllHitories();
	}
	
	@Override
	public Cursor getClearRadioCursor() {
		// Uses the same cursor query as getFilteredStationsCursor with a fixed id condition, so
		// the cursor has the same columns.
		return radioStationDao.getStationsCursor("rs._id = -100");
	}
	
	@Override
	public int getCountStation(Integer genre, Integer country, String name) {
		// Conditions join with " and " only when genre or country is above -1 or the name is
		// non-empty. For example, genre 3, country -1 and name "Rock" give StationGenre=3 and
		// SearchName LIKE '%rock%'. With no condition the DAO gets an empty string. A null genre
		// or country throws on unboxing.
		int stationCount = 0;
		synchronized (getCountLocker) {
			StringBuilder sb = new StringBuilder();
			if (genre>-1) {
				sb.append("StationGenre");
				sb.append("=");
				sb.append(genre);
			}
			if (country>-1) {
				if (sb.length()>0) {
					sb.append(" and ");
				}
				sb.append("StationCountry");
				sb.append("=");
				sb.append(country);
			}
			if (!StringUtils.isEmpty(name)) {
				if (sb.length()>0) {
					sb.append(" and ");
				}
				// The wildcards are added before escaping, so they stay inside the literal;
				// sqlEscapeString wraps the value in single quotes and doubles any quotes inside
				// it.
				String nameLike = "%" + name.toLowerCase() + "%";
				String searchName = DatabaseUtils.sqlEscapeString(nameLike);
				sb.append("SearchName");
				sb.append(" LIKE ");
				sb.append(searchName);
			}
			stationCount = radioStationDao.getCountStation(sb.toString());
		}
	    return stationCount;
	}

	@Override
	public Cursor getFilteredStationsCursor(String filter, Integer country, Integer genre) {
		// Always starts with rs.Active = 1, and here a null country or genre is skipped. For
		// example, filter "jazz", country 5 and genre null give rs.Active = 1 AND
		// rs.StationCountry = 5 AND rs.SearchName LIKE '%jazz%'.
		StringBuffer sb = new StringBuffer();
		sb.append("rs.Active");
		sb.append(" = 1");
		if (country!=null && country>-1) {
			sb.append(" AND ");
			sb.append("rs.StationCountry");
			sb.append(" = ");
			sb.append(country);
		}
		if (genre!=null && genre>-1) {
			sb.append(" AND ");
			sb.append("rs.StationGenre");
			sb.append(" = ");
			sb.append(genre);
		}
		if (!StringUtils.isEmpty(filter)) {
			sb.append(" AND ");
			String nameLike = "%" + filter.toLowerCase() + "%";
			String searchName = DatabaseUtils.sqlEscapeString(nameLike);
			sb.append("rs.SearchName");
			sb.append(" LIKE ");
			sb.append(searchName);
			
		}
		return radioStationDao.getStationsCursor(sb.toString());
	}
	
	@Override
	public IRadioStation getRadioStationById(String id) {
		// A null id returns null without a query.
		return id==null ? null : radioStationDao.getStationById(id);
	}

	@Override
	public IRadioStation getRandomStation() {
		// A minimum of -1 from the DAO means no stations exist. Random ids in [min, max] are drawn
		// until one resolves to a station, so gaps in the ids only cause retries.
		final int min = radioStationDao.getMinStationId();
		if (min==-1) throw new IllegalStateException("Base of station is empty");
		final int max = radioStationDao.getMaxStationId();
		IRadioStation station = null;
		while (station==null) {
			int _id = getNextRandomId(min, max);
			station = radioStationDao.getStationByNativeId(_id);
		}
		return station;
	}

	@Override
	public boolean isFlagUpdate() {
		return flagUpdate;
	}

	@Override
	public void reconnectToBase(Context context) {
		// All three connections are closed before new DAOs are bound to the given context.
		radioStationDao.closeConnection();
		bookmarkDao.closeConnection();
		historyDao.closeConnection();
		
		radioStationDao = new RadioStationDao(context);
		radioStationDao.setUp();
		bookmarkDao = new BookmarkDao(context);
		bookmarkDao.setUp();
		historyDao = new HistoryDao(context);
		historyDao.setUp();
	}

	@Override
	public void removeAllBookmarks() {
		bookmarkDao.deleteAll();		
	}
	
	@Override
	public void removeAllHistory() {
		historyDao.deleteAll();
	}

	@Override
	public void removeBookmark(IRadioStation radioStation) {
		if (radioStation!=null) {
			bookmarkDao.delete(radioStation);
		}
	}

	@Override
	public void removeHistory(IRadioStation radioStation) {
		historyDao.delete(radioStation);
	}

	@Override
	public void rewriteBookmark(List<IRadioStation> list) {
		// The clear and the re-saving run in one transaction, and stations are saved in list
		// order.
		bookmarkDao.openTransaction();
		bookmarkDao.deleteAll();
		for (IRadioStation rs : list) {
			bookmarkDao.save(rs);
		}
		bookmarkDao.closeSuccessTransaction();
	}
	
	@Override
	public void saveBitrate(IRadioStation radioStation, Integer bitrate) {
		// The bitrate is stored as a string; a null bitrate throws before any update.
		radioStation.setBitrate(bitrate.toString());
		radioStationDao.update(radioStation);
	}
	
	@Override
	public void startUpdate() {
		// Opens the transaction that endUpdate closes; the deleteAll runs inside it.
		radioStationDao.openTransaction();
		radioStationDao.deleteAll();
	}

	@Override
	public void updateRadioStations(List<String> ids) {
		radioStationDao.update(ids);
	}
	
	// Random id in the range [minId, maxId]
	private int getNextRandomId(int minId, int maxId) {
		int id = 0;
		Random random = new Random();
		// nextInt(maxId + 1) yields 0..maxId, and values below minId are drawn again. With min 10
		// and max 12, draws repeat until 10, 11 or 12. If minId is 0 or less, the loop is skipped
		// and 0 is returned.
		while (id<minId) {
			id = random.nextInt(maxId + 1);
		}
		return id;
	}
}
