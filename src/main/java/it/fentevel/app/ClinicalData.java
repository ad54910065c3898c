/*
 * Copies a bundled SQLite reference database into no-backup storage, checks its schema version and
 * snapshot id, and keeps one shared read-only handle. The query methods search medicines by name,
 * term or nine-digit AIC, list the packs of a medicine, look up ICD diagnosis and procedure codes,
 * and compare two products' ingredients against interaction rules. clean and words normalise user
 * text so that it matches the stored search columns. Instances come only from open, so every query
 * runs on a verified database.
 */
package it.fentevel.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ClinicalData {
	static final String SNAPSHOT = "2026-12-02.52-search1";
	static final String DATE = "2 dicembre 2026";
	/**
	 * Cached process-wide; once it is set, open returns it without copying or checking again.
	 */
	private static ClinicalData active;
	private static final String PRODUCT_FIELDS =
			"p.id,p.name,p.form,p.active,p.atc,p.rcp,p.leaflet,p.oral";
	private final SQLiteDatabase db;
	
	private ClinicalData(SQLiteDatabase database) {
		db = database;
	}
	
	/**
	 * Synchronized so two threads cannot both see active as null and copy the asset at the same
	 * time.
	 */
	static synchronized ClinicalData open(Context context) throws Exception {
		if (active != null)
			return active;
		var directory = new File(context.getNoBackupFilesDir(), "clinical");
		// The second isDirectory check accepts a directory that appeared between the first check
		// and a failed mkdirs.
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
			throw new IOException("Spazio dati non disponibile");
		long updated = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		// Putting lastUpdateTime in the name forces a fresh copy after every app update, even when
		// SNAPSHOT is unchanged.
		var target = new File(directory, "reference-" + SNAPSHOT + "-" + updated + ".sqlite");
		if (!target.exists()) {
			// The asset goes to a temporary file, is synced and checked, and only then is
			// atomically renamed, so target exists only as a complete, checked copy. The finally
			// delete removes the temporary file on failure and finds nothing after a successful
			// move.
			var temporary = File.createTempFile("reference-", ".tmp", directory);
			try {
				try (var asset = context.getAssets().open("clinical-reference.sqlite");
						var output = new FileOutputStream(temporary)) {
					var data = new byte[65536];
					for (int read; (read = asset.read(data)) != -1; ) output.write(data, 0, read);
					output.getFD().sync();
				}
				checkSnapshot(temporary).close();
				Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} finally {
				temporary.delete();
			}
		}
		try {
			active = new ClinicalData(checkSnapshot(target));
		} catch (Exception failure) {
			// A target that fails the check is removed so the next call copies the asset again.
			target.delete();
			throw failure;
		}
		// Other .sqlite copies are deleted only after the new one has opened; .tmp files are not
		// matched.
		var obsolete = directory.listFiles(file ->
				file.getName().endsWith(".sqlite") && !file.equals(target));
		if (obsolete != null) for (var file : obsolete) file.delete();
		return active;
	}
	
	/**
	 * Accepts the file only when user_version is 1 and metadata snapshot_id equals SNAPSHOT. On
	 * any failure the handle is closed before rethrowing, and on success the caller owns the open
	 * database.
	 */
	private static SQLiteDatabase checkSnapshot(File file) throws IOException {
		var database = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try (var version = database.rawQuery(
				"SELECT value FROM metadata WHERE key='snapshot_id'", null)) {
			if (database.getVersion() != 1 || !version.moveToFirst()
					|| !SNAPSHOT.equals(version.getString(0)))
				throw new IOException("Edizione dei riferimenti non riconosciuta");
		} catch (Exception failure) {
			database.close();
			throw failure;
		}
		return database;
	}
	
	/**
	 * Example: "Tachipirina 1000mg!" becomes "tachipirina 1000mg", because each run of characters
	 * that are neither letters nor digits turns into one space and the ends are trimmed.
	 */
	static String words(String value) {
		return clean(value).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}
	
	/**
	 * NFKD splits accented letters into a base letter plus combining marks, and the marks are
	 * dropped, so "Più" becomes "piu". Locale.ROOT keeps lowercasing independent of the device
	 * language.
	 */
	static String clean(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFKD)
				.replaceAll("\\p{M}+", "").trim().toLowerCase(Locale.ROOT);
	}
	
	List<Medicine> medicines(String query) {
		var value = words(query);
		var rows = new ArrayList<Medicine>();
		// Normalised input shorter than two characters returns an empty list without querying.
		if (value.length() < 2) return rows;
		var arguments = new ArrayList<String>();
		// Exactly nine digits is treated as a pack AIC; any other input must match a
		// medicine_names term exactly or contain every token within p.search.
		var aic = value.matches("[0-9]{9}");
		var sql = "SELECT p.name,"
				+ "CASE WHEN count(DISTINCT p.active)=1 THEN min(p.active) ELSE 'Più composizioni' END,"
				+ "count(DISTINCT p.id) FROM products p";
		if (aic) {
			arguments.add(value);
			sql += " JOIN packages k ON k.product_id=p.id WHERE k.aic=?";
		} else {
			arguments.add(value);
			sql += " WHERE p.name IN (SELECT name FROM medicine_names WHERE term=?) OR ("
					+ tokens("p.search", value, arguments) + ")";
		}
		// The last argument fills the ORDER BY placeholder that ranks an exact name match first;
		// arguments must follow the order of the ? marks in sql.
		arguments.add(value);
		try (Cursor cursor = db.rawQuery(sql + " GROUP BY p.name"
				+ " ORDER BY (lower(p.name)=?) DESC,p.name LIMIT 61",
				arguments.toArray(new String[0]))) {
			while (cursor.moveToNext()) rows.add(new Medicine(cursor, aic ? value : ""));
		}
		return rows;
	}
	
	List<Pack> namedPacks(Medicine medicine) {
		var arguments = new ArrayList<String>();
		arguments.add(medicine.name);
		var sql = "SELECT " + PRODUCT_FIELDS + ",k.aic,k.description FROM products p"
				+ " JOIN packages k ON k.product_id=p.id WHERE p.name=?";
		// A medicine found by AIC lists only that pack.
		if (!medicine.exactAic.isEmpty()) {
			arguments.add(medicine.exactAic);
			sql += " AND k.aic=?";
		}
		var rows = new ArrayList<Pack>();
		try (Cursor cursor = db.rawQuery(sql + " ORDER BY p.form,k.description,k.aic",
				arguments.toArray(new String[0]))) {
			while (cursor.moveToNext())
				rows.add(new Pack(new Product(cursor), cursor.getString(8), cursor.getString(9)));
		}
		return rows;
	}
	
	/**
	 * Adds one instr condition per token, joined with AND, and appends each token to arguments in
	 * the same order. For example, "acido folico" gives two conditions bound to "acido" and
	 * "folico". The value must already be trimmed and non-empty.
	 */
	private static String tokens(String column, String value, List<String> arguments) {
		var conditions = new ArrayList<String>();
		for (var token: value.split("\\s+")) {
			conditions.add("instr(" + column + ",?)>0");
			arguments.add(token);
		}
		return String.join(" AND ", conditions);
	}
	
	List<ICD> codes(String query, String kind) {
		var rows = new LinkedHashMap<String, ICD>();
		var value = clean(query);
		if (value.length() < 2) return new ArrayList<>();
		// Matches an optional letter, digits, then an optional dot and digits, such as "e11.9" or
		// "250"; code-shaped input skips the Italian term lookup.
		boolean usCode = value.matches("[a-z]?[0-9]+(\\.[0-9]*)?");
		if (!usCode) {
			if (words(value).length() < 2) return new ArrayList<>();
			var italianArguments = new ArrayList<String>();
			italianArguments.add(words(value));
			var filter = "WHERE l.term=?";
			if (!kind.isEmpty()) {
				filter += " AND i.kind=?";
				italianArguments.add(kind);
			}
			// Term-lookup rows are read first so that they keep their priority order ahead of the
			// general search results.
			readCodes("SELECT i.display,i.description,i.kind,i.category,l.context"
							+ " FROM icd_lookup l JOIN icd i ON i.kind=l.kind AND i.code=l.code "
							+ filter + " ORDER BY l.priority,i.code LIMIT 61",
					italianArguments, rows);
		}
		var arguments = new ArrayList<String>();
		var filter = "";
		if (!kind.isEmpty()) {
			filter = "WHERE kind=? AND ";
			arguments.add(kind);
		} else filter = "WHERE ";
		String lookup;
		if (usCode) {
			// "e11.9" becomes "E119", which is matched as the prefix "E119%", with the exact code
			// ranked first.
			var code = value.replace(".", "").toUpperCase(Locale.ROOT);
			lookup = filter + "code LIKE ? ORDER BY (code=?) DESC,kind,code";
			arguments.add(code + "%");
			arguments.add(code);
		} else if (words(value).length() <= 3) {
			lookup = filter + "instr(' '||search||' ',' '||?||' ')>0 "
					+ "ORDER BY description,code";
			arguments.add(words(value));
		} else {
			lookup = filter + tokens("search", words(value), arguments)
					+ " ORDER BY description,code";
		}
		readCodes("SELECT display,description,kind,category,'' FROM icd "
				+ lookup + " LIMIT 61", arguments, rows);
		return new ArrayList<>(rows.values());
	}
	
	/**
	 * putIfAbsent keys rows by kind and code, so a row from the later query never replaces one
	 * that is already there, and LinkedHashMap keeps insertion order.
	 */
	private void readCodes(String sql, List<String> arguments, Map<String, ICD> rows) {
		try (Cursor cursor = db.rawQuery(sql, arguments.toArray(new String[0]))) {
			while (cursor.moveToNext()) {
				var code = new ICD(cursor);
				rows.putIfAbsent(code.kind + "/" + code.code, code);
			}
		}
	}
	
	/**
	 * Fills names with display names and returns the distinct normalized values, both ordered by
	 * ingredient name.
	 */
	private Set<String> normalizedTerms(Product product, List<String> names) {
		var result = new LinkedHashSet<String>();
		try (Cursor cursor = db.rawQuery("SELECT name,normalized FROM ingredients"
						+ " WHERE product_id=? ORDER BY name",
				new String[] { Long.toString(product.id) })) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
				result.add(cursor.getString(1));
			}
		}
		return result;
	}
	
	/**
	 * overlaps lists normalized ingredients shared by both products. notes come from rules that
	 * match any ingredient pair in either order, and they are found only when both products are
	 * oral.
	 */
	Comparison compare(Product first, Product second) {
		var result = new Comparison();
		var left = normalizedTerms(first, result.leftTerms);
		var right = normalizedTerms(second, result.rightTerms);
		result.leftIngredients = left;
		result.rightIngredients = right;
		for (var value: left) if (right.contains(value)) result.overlaps.add(value);
		try (Cursor cursor = db.rawQuery(
				"SELECT DISTINCT r.label,r.note,r.source FROM products p,products q,rules r"
						+ " JOIN ingredients i ON i.product_id=p.id"
						+ " JOIN ingredients j ON j.product_id=q.id"
						+ " WHERE p.id=? AND q.id=? AND p.oral=1 AND q.oral=1"
						+ " AND ((r.a=i.normalized AND r.b=j.normalized)"
						+ " OR (r.b=i.normalized AND r.a=j.normalized))",
				new String[] { Long.toString(first.id), Long.toString(second.id) })) {
			while (cursor.moveToNext()) result.notes.add(new Note(cursor));
		}
		return result;
	}
	
	static final class ICD {
		final String code, description, kind, context;
		final boolean parent;
		
		ICD(Cursor cursor) {
			code = cursor.getString(0);
			description = cursor.getString(1);
			kind = cursor.getString(2);
			// A non-zero category marks a code that has subcodes.
			parent = cursor.getInt(3) != 0;
			context = cursor.getString(4);
		}
		
		@Override
		public String toString() {
			return code + " · " + description + "\n"
					+ (context.isEmpty() ? "" : context + " · ")
					+ (kind.equals("P") ? "Procedura" : "Diagnosi")
					+ (parent ? " · Categoria con sottocodici" : "");
		}
	}
	
	static final class Medicine {
		final String name, ingredient, exactAic;
		final int forms;
		
		Medicine(Cursor cursor, String exactAic) {
			name = cursor.getString(0);
			ingredient = cursor.getString(1);
			forms = cursor.getInt(2);
			this.exactAic = exactAic;
		}
		
		@Override
		public String toString() {
			return name + " · " + ingredient
					+ (exactAic.isEmpty() ? "" : " · AIC " + exactAic);
		}
	}
	
	static final class Product {
		final long id;
		final String name, form, actives, atc, rcp, leaflet;
		final boolean oral;
		
		Product(Cursor cursor) {
			id = cursor.getLong(0);
			name = cursor.getString(1);
			form = cursor.getString(2);
			actives = cursor.getString(3);
			atc = cursor.getString(4);
			rcp = cursor.getString(5);
			leaflet = cursor.getString(6);
			// oral is true only for the value 1.
			oral = cursor.getInt(7) == 1;
		}
		
		@Override
		public String toString() {
			return name + " · " + form + "\n" + actives;
		}
	}
	
	static final class Pack {
		final Product product;
		final String aic, description;
		
		Pack(Product product, String aic, String description) {
			this.product = product;
			this.aic = aic;
			this.description = description;
		}
		
		@Override
		public String toString() {
			return description + " · AIC " + aic;
		}
	}
	
	static final class Comparison {
		Set<String> leftIngredients, rightIngredients;
		final List<String> overlaps = new ArrayList<>();
		final List<String> leftTerms = new ArrayList<>();
		final List<String> rightTerms = new ArrayList<>();
		final List<Note> notes = new ArrayList<>();
	}
	
	static final class Note {
		final String title, body, url;
		
		Note(Cursor cursor) {
			title = cursor.getString(0);
			body = cursor.getString(1);
			url = cursor.getString(2);
		}
	}
}
