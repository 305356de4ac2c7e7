/*
 * Manages recorded songs as mp3 files in up to three directories: radiocent/records on primary
 * external storage, the same folder under a configured external path, and an optional saved-song
 * directory. It keeps the properties service's in-memory song list in step with file changes.
 * saveSong copies a recording under a unique name, reads its duration with a shared
 * MediaMetadataRetriever and puts it first in that list. getAllSongs scans the directories and
 * sorts the songs newest first.
 */
package ru.symedor.radiocent.impl.service;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.ISong;
import ru.symedor.radiocent.impl.domain.Song;
import ru.symedor.radiocent.impl.utils.StorageType;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.symedor.radiocent.service.ISongManagementService;
import ru.obnolio.utilcommons.StringUtils;

public class SongManagemenService implements ISongManagementService {
	/**
	 * Relative path appended to the app's private data directory.
	 */
	private static final String ALARM_SONG = File.separator + "alarm" + File.separator + "alarm.mp3";
	public static final String RADIOCENT_DIRECTORY = "/radiocent";
	public static final String RADIOCENT_RECORDS_DIRECTORY = "/records";
	private IPropertiesManagementService propertiesMS;
	/**
	 * Minimum age in milliseconds a recording needs for songIsValid; it is set from seconds.
	 */
	private Long validLengthSong;
    /**
     * Created lazily and reused by saveSong and getSongsFromDir.
     */
    private MediaMetadataRetriever metadataRetriever;
    private IFactoryService factory;
	private String dataDir;
	
	protected SongManagemenService(Context context, int lengthSong) {
		dataDir = context.getApplicationInfo().dataDir;
		// lengthSong is in seconds; for example, 30 becomes 30000 ms.
		this.validLengthSong = lengthSong*1000L;
		factory = FactoryService.getInstance(context);
		propertiesMS = factory.getPropertiesMS(null);
		if (propertiesMS.getExternalStoragePath()!=null) {
			File externallDir = new File(propertiesMS.getExternalStoragePath() + RADIOCENT_DIRECTORY + RADIOCENT_RECORDS_DIRECTORY);
			if (!externallDir.exists())
				externallDir.mkdirs();
		}
		// Only /radiocent is created on primary storage; the records subfolder there is not
		// created here.
		File directory = new File(Environment.getExternalStorageDirectory() + RADIOCENT_DIRECTORY);
		if (!directory.exists())
			directory.mkdirs();
	}

	@Override
	public void delete(ISong song) {
		// A null song is ignored. The result of File.delete is not checked, and the entry leaves
		// the list either way.
		if (song!=null) {
			File file = song.getFile();
			file.delete();
			propertiesMS.getSongs().remove(song);
		}
	}

	@Override
	public void deleteAll() {
		// Only files of songs in the list are deleted; other files in the directories stay.
		for (ISong s : propertiesMS.getSongs()) {
			File file = s.getFile();
			file.delete();
		}
		propertiesMS.getSongs().clear();
	}

	@Override
	public IPlayable getAlarmSong() {
		File f = new File(dataDir + ALARM_SONG);
		// Returns null when the alarm file is absent; the song has a null length.
		if (f.exists()) {
			return new Song("Alarm", f, null, null);
		}
		return null;
	}

	@Override
	public List<ISong> getAllSongs() {
		StringBuilder path = new StringBuilder();
		path.append(Environment.getExternalStorageDirectory());
		path.append(RADIOCENT_DIRECTORY + RADIOCENT_RECORDS_DIRECTORY);
		List<ISong> songs = new ArrayList<ISong>();
		File directory = new File(path.toString());
		// Only this directory is checked here; the others rely on the check in getSongsFromDir.
		if (directory.exists())
			songs.addAll(getSongsFromDir(directory));
		if (propertiesMS.getExternalStoragePath()!=null) {
			path = new StringBuilder();
			path.append(propertiesMS.getExternalStoragePath());
			path.append(RADIOCENT_DIRECTORY + RADIOCENT_RECORDS_DIRECTORY);
			directory = new File(path.toString());
			songs.addAll(getSongsFromDir(directory));
		}
		if (propertiesMS.getSongSavedDirertory()!=null) {
			directory = new File(propertiesMS.getSongSavedDirertory());
			songs.addAll(getSongsFromDir(directory));
		}
		Collections.sort(songs, new Comparator<ISong>() {
			@Override
			public int compare(ISong lhs, ISong rhs) {
				// A later lastModified sorts first; files modified at 2000 and 1000 come out in
				// that order.
				if (lhs.getFile().lastModified()>rhs.getFile().lastModified()) return -1;
				else if (lhs.getFile().lastModified()<rhs.getFile().lastModified()) return 1;
				return 0;
			}
		});
		return songs;
	}
	
	@Override
	public ISong getNextSong(ISong current) {
		// Wraps to the first song after the last one. A song not in the list gives index -1 and
		// returns the first song, and an empty list throws IndexOutOfBoundsException.
		int index = propertiesMS.getSongs().indexOf(current);
		if (index<propertiesMS.getSongs().size()-1)
			return propertiesMS.getSongs().get(index+1);
		else
			return propertiesMS.getSongs().get(0);
	}

	@Override
	public void renameSong(ISong song, String newName) {
		
		// Works on the list's own instance found via equals. The new file stays in the same
		// folder, so renaming "a.mp3" to "b" gives "b.mp3". The file and name change only if
		// renameTo succeeds, and newName is not sanitized.
		int index = propertiesMS.getSongs().indexOf(song);
		if (index!=-1) {
			ISong nsong = propertiesMS.getSongs().get(index);
			String path = nsong.getFile().getParent();
			File f = new File(path + File.separator + newName+".mp3");
			if (nsong.getFile().renameTo(f)) {
				nsong.setFile(f);
				nsong.setName(newName);
			}
		}
	}

	@Override
	public boolean saveSong(ISong song) {
		printDebug("save song");
		StringBuilder pathSB = new StringBuilder();
		// Uses the saved directory if set. Otherwise it uses the configured external path when the
		// storage type is EXTERNAL and that path exists, else primary storage, each followed by
		// /radiocent/records.
		String currentPath = propertiesMS.getSongSavedDirertory();
		if (currentPath==null) {
			if (propertiesMS.getStorageType().equals(StorageType.EXTERNAL) && propertiesMS.getExternalStoragePath()!=null) {
				pathSB.append(propertiesMS.getExternalStoragePath());
			} else {
				pathSB.append(Environment.getExternalStorageDirectory());
			}
			pathSB.append(RADIOCENT_DIRECTORY + RADIOCENT_RECORDS_DIRECTORY);
		} else {
			pathSB.append(currentPath);
		}
		String name = song.getName();
		if (StringUtils.isEmpty(name)) {
			// An empty name becomes the station name, "_" and the epoch milliseconds.
			name = song.getStation().getName() + "_" + new Date().getTime();
		}
		// Slashes become underscores, so the name cannot point into a subdirectory.
		name = name.trim().replaceAll("/", "_");
		File targetFile = new File(pathSB.toString() + File.separator + name + ".mp3");
		// A "+" is appended until the name is free; if "news" exists, "news+" is tried, then
		// "news++".
		while (targetFile.exists()) {
			name = name + "+";
			targetFile = new File(pathSB.toString() + File.separator + name + ".mp3");
		}
		File sourceFile = song.getFile();
		try {
			FileUtils.copyFile(sourceFile, targetFile);
		} catch (IOException e) {
			printError("Copy file error");
			e.printStackTrace();
			// On a copy failure the song list is left unchanged.
			return false;
		}
		Long length = null;
		if (metadataRetriever == null)
			metadataRetriever = new MediaMetadataRetriever();
		try {
			metadataRetriever.setDataSource(targetFile.getPath());
			// The duration comes back as a millisecond string. A missing or unparsable value
			// throws NumberFormatException and leaves length null, other runtime errors are
			// logged, and the song is saved either way.
			length = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (NumberFormatException e ) {
		} catch (RuntimeException e) {
			printError("Runtime Exception on save song");
		}
		Song s = new Song(name, targetFile, null, length);
		propertiesMS.getSongs().add(0, s);
		return true;
	}

	@Override
	public void setValidLengthSong(int lengthSong) {
		validLengthSong = lengthSong*1000L;//in milliseconds
	}

	@Override
	public boolean songIsValid(ISong song) {
		Date current = new Date();
		return 	current.getTime() - song.getCreatedDate().getTime() >= validLengthSong;
	}
	
	private List<ISong> getSongsFromDir(File dir) {
		List<ISong> list = new ArrayList<ISong>();
		// A missing path or a non-directory yields an empty list.
		if (!dir.exists() || !dir.isDirectory()) return list;
		FileFilter filter = new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				// Accepts visible regular files of at least 100 bytes whose path contains ".mp3"
				// anywhere.
				return !pathname.isDirectory() && !pathname.isHidden() && pathname.length()>=100 && pathname.getPath().indexOf(".mp3")!=-1;
			}
		};
		File[] files = dir.listFiles(filter);
		if (metadataRetriever == null)
			metadataRetriever = new MediaMetadataRetriever();
		// listFiles returns null on an I/O error, which gives an empty list.
		if (files!=null) {
			for (File f : files) {
				// Every ".mp3" occurrence is removed from the display name, not just the
				// extension.
				String name = f.getName().replace(".mp3", "");
				Long length = null;
				try {
					metadataRetriever.setDataSource(f.getPath());
					length = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				} catch (NumberFormatException e) {
				} catch (RuntimeException e) {
					Log.e("myLog", "Runtime Exception on get song");
				}
				Song song = new Song(name, f, null, length);
				list.add(song);
			}
		}
		return list;
	}
	
	/**
	 * Discards its argument.
	 */
	private void printDebug(Object obj) {
	}
	
	private void printError(Object obj) {
	    Log.e("myLog", obj.toString());
	}
}
