// Stand-in for the game engine's native state bridge: tables in memory (seeded from the asset gametables.json), raised events recorded and logged.
package com.welbelia.common;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameState {
	static final String TABLES_FILE = "gametables.json";
	public static final List<String> events = new CopyOnWriteArrayList<String>();
	private static final List<String> _names = new ArrayList<String>();
	private static final List<List<String[]>> _tables = new ArrayList<List<String[]>>();
	private static long _state = 0;

	static synchronized long open(InputStream in) {
		_names.clear();
		_tables.clear();
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
			JSONObject root = new JSONObject(out.toString("UTF-8"));
			for (Iterator<String> it = root.keys(); it.hasNext(); ) {
				String name = it.next();
				JSONArray rows = root.getJSONArray(name);
				List<String[]> table = new ArrayList<String[]>();
				for (int r = 0; r < rows.length(); r++) {
					JSONArray row = rows.getJSONArray(r);
					String[] cells = new String[row.length()];
					for (int c = 0; c < cells.length; c++) cells[c] = row.getString(c);
					table.add(cells);
				}
				_names.add(name);
				_tables.add(table);
			}
		} catch (Exception e) {
			Log.e("GameState", "Unable to load " + TABLES_FILE + ": " + e);
		}
		return ++_state;
	}

	private static synchronized List<String[]> table(long handle) {
		return (handle >= 1 && handle <= _tables.size()) ? _tables.get((int) handle - 1) : null;
	}

	public static synchronized long GetTableNamed(String name) {
		return _names.indexOf(name) + 1;
	}

	public static long NumberOfRows(long handle) {
		List<String[]> t = table(handle);
		return t == null ? 0 : t.size();
	}

	public static synchronized String CellValue(long handle, int row, int column) {
		List<String[]> t = table(handle);
		if (t == null || row < 0 || row >= t.size() || column < 0 || column >= t.get(row).length) return null;
		return t.get(row)[column];
	}

	public static synchronized void SetCellValue(long handle, int row, int column, String value) {
		List<String[]> t = table(handle);
		if (t == null || row < 0 || row >= t.size()) return;
		String[] cells = t.get(row);
		if (column >= cells.length) t.set(row, cells = Arrays.copyOf(cells, column + 1));
		cells[column] = value;
	}

	public static void RaiseExternalEvent(long luaState, String name, String[] args, int count) {
		if (luaState == 0 || luaState != _state) throw new IllegalStateException("no game running for event " + name);
		String event = name + (count > 0 ? " " + String.join(",", Arrays.copyOf(args, count)) : "");
		events.add(event);
		Log.i("GameState", "event " + event);
	}
}
