/*
 * Writes the time-log records chosen by the export settings to a file as semicolon-separated text,
 * an HTML table or a hand-built PDF, and keeps a progress dialog up to date. An instance with mode
 * 0 copies the exporter's progress value into its dialog every 100 ms until the exporter's stopped
 * flag is set. An instance with any other mode runs the export itself. The export opens the output
 * file and runs one SQLite query with a fixed 13-column layout. It streams or buffers the rows
 * while checking the stop flag, then either deletes the file on cancel or posts the completion
 * step to the UI thread. Export.finishExport is called at the end.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.obdalin.timelog.Export;
import net.obdalin.timelog.activation.R;

/**
 * Both fields are set once in the constructor, and run picks its branch from mode alone.
 */
public final class ExportTask implements Runnable {
	/**
	 * 0 selects the progress-polling loop; every other value runs export().
	 */
	public final int mode;
	/**
	 * Supplies the settings, the output file, the progress dialog, the stop flag and the UI thread
	 * that runnables are posted to.
	 */
	public final Export exporter;

	public ExportTask(Export exporter, int mode) {
		this.mode = mode;
		this.exporter = exporter;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				// Exits when the exporter's stopped flag is set or when the thread is interrupted;
				// the interrupt ends the loop and is not re-raised.
				while (!exporter.stopped) {
					exporter.progressDialog.setProgress(exporter.progress);
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						break;
					}
				}
				break;
			default:
				export();
		}
	}

	/**
	 * Runs on the worker thread. It opens the output file, writes the format chosen by
	 * Export.getExportMode, then closes the cursor, database, writer and stream in that order
	 * before reporting cancellation or completion. An IOException posts the failure message
	 * instead, and Export.finishExport is called after both paths.
	 */
	private void export() {
		try {
			// ExportUiRunnable step 0 is posted before any file work starts; step 1 follows in the
			// PDF branch after all rows are read, and step 2 follows on success.
			exporter.runOnUiThread(new ExportUiRunnable(this, 0));
			// Passing false truncates the file, so an earlier export at the same path is replaced.
			FileOutputStream out = new FileOutputStream(exporter.outputFile, false);

			// Je nach Export-Dateityp wird ein anderes Encoding verwendet
			String encoding = null;
			// Modes 0 and 3 are CSV, 1 and 4 HTML, and 2 and 5 PDF, as the branches below show.
			// The PDF branch writes to out directly, so this encoding affects only CSV and HTML;
			// PDF page text is encoded to CP1252 separately.
			if (Export.getExportMode(exporter) == 0 || Export.getExportMode(exporter) == 2 || Export.getExportMode(exporter) == 3 || Export.getExportMode(exporter) == 5) {
				// CSV- und PDF-Exports: CP1252 (= Windows-1252)
				encoding = "CP1252";
			} else if (Export.getExportMode(exporter) == 1 || Export.getExportMode(exporter) == 4) {
				// HTML-Exports: UTF-8
				encoding = "UTF8";
			}
			OutputStreamWriter writer = new OutputStreamWriter(out, encoding);

			// The preference value is spliced into the ORDER BY for both the start and the end
			// column, so it must be a sort direction keyword such as ASC or DESC.
			String order = exporter.defaultPrefs.getString("sort_export", exporter.getString(R.string.default_sort_export));
			SQLiteDatabase database = exporter.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
			// Column indexes: 0 start, 1 end, 2/3 work duration and hours ('' on pause rows,
			// activity -1), 4/5 the same for pauses only, 6 rate and 7 turnover when the activity
			// id is not -1 and the project rate is positive, 8 client, 9 project, 10 activity or
			// pause label, 11 notes, 12 raw tags. Turnover is rounded to cents: 1.5 h at rate 40
			// gives ROUND(6000)/100 = 60. cellNames and cellTypes use the same indexes.
			Cursor cursor = database.rawQuery("SELECT " + Export.getStartExpr(exporter) + ", " + Export.getEndExpr(exporter) +
					", (CASE WHEN a.activity != -1 THEN " + exporter.durationExpr + " ELSE '' END), " +
					"(CASE WHEN a.activity != -1 THEN " + exporter.durationHoursExpr + " ELSE '' END), " +
					"(CASE WHEN a.activity == -1 THEN " + exporter.durationExpr + " ELSE '' END), " +
					"(CASE WHEN a.activity == -1 THEN " + exporter.durationHoursExpr + " ELSE '' END), " +
					"(CASE WHEN d._id != -1 AND c.rate > 0 THEN c.rate ELSE '' END), " +
					"(CASE WHEN d._id != -1 AND c.rate > 0 THEN (ROUND(" + exporter.durationHoursExpr + " * c.rate * 100) / 100) ELSE '' END), " + "b.client, c.project, (CASE WHEN a.activity != -1 THEN d.activity ELSE '" + exporter.getString(R.string.textview_pause) + "' END), " +
					"a.notes, a.tags FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + Export.getDataFilter(exporter) +
					" ORDER BY a.start " + order + ", a.end " + order, null);
			if (cursor != null) {
				// On an empty result moveToFirst fails, so isFirst below is false and nothing is
				// written, which leaves an empty file.
				cursor.moveToFirst();
				// Thirteen flags indexed like the query columns. A false entry drops that column
				// from CSV and HTML; the PDF record buffer keeps all thirteen cells and hides
				// columns through its own mask.
				boolean[] cellTypes = AppUtils.getSelectedDataTypes(exporter); // Werte in "Daten -> Datensatz" werden in das Array übertragen

				// The date label appears twice, once for the start and once for the end. The PDF
				// branch may shorten entries in place with an ellipsis.
				String[] cellNames = {
						exporter.getString(R.string.textview_date),
						exporter.getString(R.string.textview_from),
						exporter.getString(R.string.textview_date),
						exporter.getString(R.string.textview_to),
						exporter.getString(R.string.textview_duration),
						exporter.getString(R.string.textview_pause),
						exporter.getString(R.string.textview_rate),
						exporter.getString(R.string.textview_turnover),
						exporter.getString(R.string.textview_client),
						exporter.getString(R.string.textview_project),
						exporter.getString(R.string.textview_activity),
						exporter.getString(R.string.textview_notes),
						exporter.getString(R.string.textview_tags)
				};
				// Only the PDF branch reads combine and pdfFormat.
				boolean combine = exporter.defaultPrefs.getBoolean("combine", exporter.getResources().getBoolean(R.bool.default_combine));
				int pdfFormat = Integer.parseInt(exporter.defaultPrefs.getString("pdfformat", exporter.getString(R.string.default_pdfformat)));

				if (cursor.isFirst()) {
					// The dialog maximum is the row count. Each format adds one per row and sets
					// progress to the count afterwards; the PDF branch then reuses the same
					// counter as its record index.
					Export.getProgressDialog(exporter).setMax(cursor.getCount());
					Export.setProgress(exporter, 0);

					if (Export.getExportMode(exporter) == 0 || Export.getExportMode(exporter) == 3) {
						// Eine CSV-Datei wird geschrieben
						final String lineEnd = "\r\n";
						StringBuilder headerLine = new StringBuilder();
						// Header cells are quoted and each is followed by ';'.
						for (int i = 0; i < 13; i++) {
							if (cellTypes[i]) {
								headerLine.append("\"").append(cellNames[i]).append("\"").append(";");
							}
						}
						headerLine.setLength(headerLine.length() - 1);
						writer.append(headerLine.toString()).append(lineEnd);
						writer.flush();
						StringBuilder builder;
						// One record per iteration; the loop ends when the cursor runs out or when
						// the stop flag is set, in which case the file is deleted afterwards.
						while (!Export.isStopped(exporter)) {
							Export.setProgress(exporter, Export.getProgress(exporter) + 1);
							builder = new StringBuilder();
							if (cellTypes[0]) {
								// Columns 0 to 3 format the start and end millis twice each, once
								// with the export date format and once with the time format.
								builder.append(Export.getExportDateFormat(exporter).format(cursor.getLong(0))).append(";");
							}
							if (cellTypes[1]) {
								builder.append(Export.getTimeFormat(exporter).format(cursor.getLong(0))).append(";");
							}
							if (cellTypes[2]) {
								builder.append(Export.getExportDateFormat(exporter).format(cursor.getLong(1))).append(";");
							}
							if (cellTypes[3]) {
								builder.append(Export.getTimeFormat(exporter).format(cursor.getLong(1))).append(";");
							}
							// A pause row has '' in both work columns and gets an empty cell. The
							// duration setting ":" selects h:mm output from the millis,
							// otherwise decimal hours from the hours column.
							if (cellTypes[4]) {
								builder.append((cursor.getString(2).isEmpty() && cursor.getString(3).isEmpty()) ?
										"" :
										(Export.getDuration(exporter).equals(":") ?
												AppUtils.formatDuration(cursor.getLong(2)) :
												Export.getNumberFormat(exporter).format(cursor.getFloat(3)))).append(";");
							}
							if (cellTypes[5]) {
								builder.append((cursor.getString(4).isEmpty() && cursor.getString(5).isEmpty()) ?
										"" :
										(Export.getDuration(exporter).equals(":") ?
												AppUtils.formatDuration(cursor.getLong(4)) :
												Export.getNumberFormat(exporter).format(cursor.getFloat(5)))).append(";");
							}
							if (cellTypes[6]) {
								// Rate and turnover hold '' when no rate applies, and such cells
								// get '-' instead of a number.
								builder.append(!cursor.getString(6).isEmpty() ? Export.getNumberFormat(exporter).format(cursor.getFloat(6)) : "-").append(";");
							}
							if (cellTypes[7]) {
								builder.append(!cursor.getString(7).isEmpty() ? Export.getNumberFormat(exporter).format(cursor.getFloat(7)) : "-").append(";");
							}
							if (cellTypes[8]) {
								// Text fields are wrapped in double quotes with inner quotes
								// doubled, so a value may contain ';', and 5" is written as "5""".
								builder.append("\"").append(cursor.getString(8).replace("\"", "\"\"")).append("\";");
							}
							if (cellTypes[9]) {
								builder.append("\"").append(cursor.getString(9).replace("\"", "\"\"")).append("\";");
							}
							if (cellTypes[10]) {
								builder.append("\"").append(cursor.getString(10).replace("\"", "\"\"")).append("\";");
							}
							if (cellTypes[11]) {
								String notes = "";
								// Null or blank notes give an empty quoted cell. Otherwise
								// newlines become spaces, so each record stays on one CSV line.
								if (cursor.getString(11) != null && !cursor.getString(11).trim().isEmpty()) {
									notes = cursor.getString(11).replaceAll("\n", " ").trim().replace("\"", "\"\"");
								}
								builder.append("\"").append(notes).append("\";");
							}
							if (cellTypes[12]) {
								String tags = null;
								// Tag names are resolved only when the column is not null; the
								// null check is repeated in the append, so tags is only read once
								// it has been set.
								if (cursor.getString(12) != null) {
									tags = AppUtils.getFilterNames(exporter, "tag", "Tag", cursor.getString(12), 0).trim();
								}
								builder.append("\"").append((cursor.getString(12) == null || tags.isEmpty()) ? "" : tags.replace("\"", "\"\"")).append("\";");
							}
							// Every appended cell ends with ';', so dropping the last character
							// removes the trailing separator.
							builder.setLength(builder.length() - 1);
							writer.append(builder.toString()).append(lineEnd);
							writer.flush();
							// moveToNext returns false after the last row, which is the normal
							// exit besides the stop flag.
							if (!cursor.moveToNext()) {
								break;
							}
						}
						// Summenzeile
						StringBuilder sumLine = new StringBuilder();
						// Sets the bar to full even when the loop ended early.
						Export.setProgress(exporter, cursor.getCount());
						// Summary row: the precomputed totals go under duration, pause and
						// turnover, and every other selected column stays empty, so the row has
						// the same field count as the header.
						for (int i = 0; i < 13; i++) {
							if (cellTypes[i]) {
								if (i == 4) {
									sumLine.append(exporter.netExtra);
								}
								if (i == 5) {
									sumLine.append(exporter.pauseExtra);
								}
								if (i == 7) {
									sumLine.append(exporter.turnoverExtra);
								}
								sumLine.append(";");
							}
						}
						sumLine.setLength(sumLine.length() - 1);
						writer.append(sumLine.toString()).append(lineEnd);
						writer.flush();

					} else if (Export.getExportMode(exporter) == 1 || Export.getExportMode(exporter) == 4) {
						// The meta tag declares UTF-8, matching the writer's encoding for modes 1
						// and 4.
						writer.append("<html>\n" +
								"<head>\n" +
								"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
								"<title>Hourbook Export</title>\n" +
								"</head>\n" +
								"<body>\n" +
								"\t<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n");
						writer.append("\t\t<tr>\n");
						for (int k = 0; k < 13; k++) {
							if (cellTypes[k]) {
								writer.append("\t\t\t<td>").append(cellNames[k]).append("</td>\n");
							}
						}
						writer.append("\t\t</tr>\n");
						writer.flush();
						// Same record loop as CSV, writing one <tr> per record with the numeric
						// columns right-aligned.
						while (!Export.isStopped(exporter)) {
							Export.setProgress(exporter, Export.getProgress(exporter) + 1);
							writer.append("\t\t<tr>\n");
							if (cellTypes[0]) {
								writer.append("\t\t\t<td>").append(Export.getExportDateFormat(exporter).format(cursor.getLong(0))).append("</td>\n");
							}
							if (cellTypes[1]) {
								writer.append("\t\t\t<td>").append(Export.getTimeFormat(exporter).format(cursor.getLong(0))).append("</td>\n");
							}
							if (cellTypes[2]) {
								writer.append("\t\t\t<td>").append(Export.getExportDateFormat(exporter).format(cursor.getLong(1))).append("</td>\n");
							}
							if (cellTypes[3]) {
								writer.append("\t\t\t<td>").append(Export.getTimeFormat(exporter).format(cursor.getLong(1))).append("</td>\n");
							}
							if (cellTypes[4]) {
								// &nbsp; keeps empty cells rendered with their borders.
								writer.append("\t\t\t<td align=\"right\">").append((cursor.getString(2).isEmpty() && cursor.getString(3).isEmpty()) ?
										"&nbsp;" :
										(Export.getDuration(exporter).equals(":") ?
												AppUtils.formatDuration(cursor.getLong(2)) :
												Export.getNumberFormat(exporter).format(cursor.getFloat(3)))).append("</td>\n");
							}
							if (cellTypes[5]) {
								writer.append("\t\t\t<td align=\"right\">").append((cursor.getString(4).isEmpty() && cursor.getString(5).isEmpty()) ?
										"&nbsp;" :
										(Export.getDuration(exporter).equals(":") ?
												AppUtils.formatDuration(cursor.getLong(4)) :
												Export.getNumberFormat(exporter).format(cursor.getFloat(5)))).append("</td>\n");
							}
							if (cellTypes[6]) {
								writer.append("\t\t\t<td align=\"right\">").append(!cursor.getString(6).isEmpty() ? Export.getNumberFormat(exporter).format(cursor.getFloat(6)) : "-").append("</td>\n");
							}
							if (cellTypes[7]) {
								writer.append("\t\t\t<td align=\"right\">").append(!cursor.getString(7).isEmpty() ? Export.getNumberFormat(exporter).format(cursor.getFloat(7)) : "-").append("</td>\n");
							}
							if (cellTypes[8]) {
								// Free text passes through TextUtils.htmlEncode, so characters
								// such as < and & show as text.
								writer.append("\t\t\t<td>").append(TextUtils.htmlEncode(cursor.getString(8))).append("</td>\n");
							}
							if (cellTypes[9]) {
								writer.append("\t\t\t<td>").append(TextUtils.htmlEncode(cursor.getString(9))).append("</td>\n");
							}
							if (cellTypes[10]) {
								writer.append("\t\t\t<td>").append(TextUtils.htmlEncode(cursor.getString(10))).append("</td>\n");
							}
							if (cellTypes[11]) {
								// Notes are only trimmed and escaped here; any line breaks they
								// contain are rendered as spaces by a browser.
								writer.append("\t\t\t<td>").append((cursor.getString(11) != null && !cursor.getString(11).trim().isEmpty()) ? TextUtils.htmlEncode(cursor.getString(11).trim()) : "&nbsp;").append("</td>\n");
							}
							if (cellTypes[12]) {
								String tags = null;
								if (cursor.getString(12) != null) {
									tags = AppUtils.getFilterNames(exporter, "tag", "Tag", cursor.getString(12), 0).trim();
								}
								writer.append("\t\t\t<td>").append((cursor.getString(12) == null || tags.isEmpty()) ? "&nbsp;" : TextUtils.htmlEncode(tags)).append("</td>\n");
							}
							writer.append("\t\t</tr>\n");
							writer.flush();
							if (!cursor.moveToNext()) {
								break;
							}
						}
						// Totals row mirrors the CSV one, and every other selected cell gets
						// &nbsp; so it keeps its borders.
						Export.setProgress(exporter, cursor.getCount());
						writer.append("\t\t<tr>\n");
						for (int k = 0; k < 13; k++) {
							if (cellTypes[k]) {
								writer.append("\t\t\t<td");
								if (k == 4) {
									writer.append(" align=\"right\">").append(exporter.netExtra);
								}
								if (k == 5) {
									writer.append(" align=\"right\">").append(exporter.pauseExtra);
								}
								if (k == 7) {
									// An empty turnover total is replaced by &nbsp;, while the
									// duration and pause totals are written as they are.
									writer.append(" align=\"right\">").append(!exporter.turnoverExtra.isEmpty() ? exporter.turnoverExtra : "&nbsp;");
								}
								if (k != 4 && k != 5 && k != 7) {
									writer.append(">&nbsp;");
								}
								writer.append("</td>\n");
							}
						}
						writer.append("\t\t</tr>\n");
						writer.append("\t</table>\n" + "</body>\n</html>");
						writer.flush();
					} else if (Export.getExportMode(exporter) == 2 || Export.getExportMode(exporter) == 5) {
						// PDF records are buffered first because column widths, the combined
						// header and page breaks depend on the complete data.
						ArrayList<String[]> records = new ArrayList<String[]>();
						while (!Export.isStopped(exporter)) {
							Export.setProgress(exporter, Export.getProgress(exporter) + 1);
							String tags = null;
							if (cursor.getString(12) != null) {
								tags = AppUtils.getFilterNames(exporter, "tag", "Tag", cursor.getString(12), 0).trim();
							}
							// All thirteen cells are filled regardless of cellTypes; visibility is
							// decided later by mask.
							String[] cells = new String[13];
							cells[0] = Export.getExportDateFormat(exporter).format(cursor.getLong(0)); // Datum von
							cells[1] = Export.getTimeFormat(exporter).format(cursor.getLong(0)); // Uhrzeit von
							cells[2] = Export.getExportDateFormat(exporter).format(cursor.getLong(1)); // Datum bis
							cells[3] = Export.getTimeFormat(exporter).format(cursor.getLong(1)); // Uhrzeit bis
							cells[4] = (cursor.getString(2).isEmpty() && cursor.getString(3).isEmpty()) ?
									"" :
									(Export.getDuration(exporter).equals(":") ?
											AppUtils.formatDuration(cursor.getLong(2)) :
											Export.getNumberFormat(exporter).format(cursor.getFloat(3))); // Dauer
							cells[5] = (cursor.getString(4).isEmpty() && cursor.getString(5).isEmpty()) ?
									"" :
									(Export.getDuration(exporter).equals(":") ?
											AppUtils.formatDuration(cursor.getLong(4)) :
											Export.getNumberFormat(exporter).format(cursor.getFloat(5))); // Pause
							cells[6] = (!cursor.getString(6).isEmpty()) ? Export.getNumberFormat(exporter).format(cursor.getFloat(6)) : "-"; // Stundensatz
							cells[7] = (!cursor.getString(7).isEmpty()) ? Export.getNumberFormat(exporter).format(cursor.getFloat(7)) : "-"; // Umsatz
							cells[8] = cursor.getString(8); // Client
							cells[9] = cursor.getString(9); // Project
							cells[10] = cursor.getString(10); // Activity
							cells[11] = (cursor.getString(11) != null && !cursor.getString(11).isEmpty()) ? cursor.getString(11) : ""; // Notes
							cells[12] = (tags != null && !tags.isEmpty()) ? tags : ""; // Tags
							records.add(cells); // Einfügen in den Datenpuffer
							if (!cursor.moveToNext()) {
								break;
							}
						}
						Export.setProgress(exporter, cursor.getCount());
						// Summenzeile
						records.add(new String[]{"", "", "", "", exporter.netExtra, exporter.pauseExtra, "", (!exporter.turnoverExtra.isEmpty()) ? exporter.turnoverExtra : "", "", "", "", "", ""});
						// Posted once all rows are read and before the layout pass.
						exporter.runOnUiThread(new ExportUiRunnable(this, 1));
						if (!records.isEmpty()) {
							// The progress counter restarts at 0 and from here on is the index of
							// the next record to lay out, so the dialog tracks page building.
							Export.setProgress(exporter, 0);

							// A copy, so hiding combined or empty columns leaves cellTypes
							// unchanged for the header block, which still reads it.
							boolean[] mask = cellTypes.clone();
							// Spalten, die sich den verbleibenden Platz teilen
							boolean[] flexible = {false, false, false, false, false, false, false, false, true, true, true, true, true};
							// rechtsbündige Spalten
							boolean[] rightAligned = {false, false, false, false, true, true, true, true, false, false, false, false, false};
							// pdfFormat 0 and 2 are portrait and 1 and 3 are landscape; 0 and 1
							// are A4 and 2 and 3 are Letter. Example: pdfFormat 1 gives
							// heightIndex 0 and A4, so pageWidth is 842 and pageHeight is 595.
							int heightIndex = (pdfFormat == 0 || pdfFormat == 2) ? 1 : 0;
							int paperFormat = (pdfFormat == 0 || pdfFormat == 1) ? 0 : 1;
							// Ränder: margin[0] oben, margin[1] rechts, margin[2] unten, margin[3] links
							int[] margin = {30, 30, 40, 30};
							int columnCount = mask.length;
							int[] width = new int[columnCount];
							int[] wrapOffset = new int[mask.length];
							// Seitengrößen in pt: A4, Letter
							int[][] pageSizes = {{595, 842}, {612, 792}};
							int[] pageSize = pageSizes[paperFormat];
							// heightIndex ^ 1 picks the other entry of the size pair.
							int pageWidth = pageSize[heightIndex ^ 1];
							int pageHeight = pageSize[heightIndex];
							StringBuilder kids = new StringBuilder();
							// Courier at 10 pt advances 6 pt per character, which is the 6.0F
							// factor used in every width calculation.
							int fontSize = 10;
							String fontSizeString = " Tf\n";
							float titleFontSize = 1.5f;
							String fontMain = "BT\n/F1 " + fontSize + fontSizeString;
							String fontBold = "BT\n/F2 " + fontSize + fontSizeString;
							// 10 * 1.5 is a float, so the operator is written as 15.0 Tf.
							String fontTitle = "BT\n/F2 " + fontSize * titleFontSize + fontSizeString;
							String now = Export.getExportDateFormat(exporter).format(new Date());
							// Formatted as yyyyMMddHHmmss for the D: date strings in the info
							// object.
							String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
							String[] combined = new String[mask.length];
							// objects holds the file in output order. Index n is PDF object n,
							// with index 0 the version header, so byte offsets can later be summed
							// from the list.
							ArrayList<byte[]> objects = new ArrayList<byte[]>();
							ArrayList<String> pages = new ArrayList<String>();
							ByteArrayOutputStream data = new ByteArrayOutputStream();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Deflater deflater = new Deflater();
							// The third argument enables sync flushing. The stream, the deflater
							// and the buffer are reused for every page and reset after each one.
							DeflaterOutputStream dos = new DeflaterOutputStream(data, deflater, true);
							System.out.println(dos);

							// Werte, die in allen Zeilen gleich sind, kommen in den Kopfbereich
							int headerHeight = 35;
							// With combine on, a column whose value is the same in every data row
							// moves to the header block. combined[c] keeps the value, the column
							// is hidden and 15 pt are added to the header height. The comparison
							// stops before the last record, the summary row, whose values would
							// differ.
							for (int c = 0; c < mask.length; c++) {
								if (combine) {
									combined[c] = records.get(0)[c];
									for (int r = 0; r < records.size() - 1; r++) {
										if (!records.get(0)[c].equals(records.get(r)[c])) {
											combined[c] = "";
											break;
										}
									}
									if (mask[c]) {
										mask[c] = combined[c].isEmpty();
										if (!combined[c].isEmpty()) {
											headerHeight += 15;
										}
									}
								} else {
									combined[c] = "";
								}
							}
							// Rows are 15 pt apart. For A4 portrait with nothing combined: (842 -
							// 30 - 40 - 35 - 10) / 15 = 48.47, rounded to 48. Lines start at 1, so
							// 47 lines fit per page.
							int linesPerPage = Math.round((pageHeight - margin[0] - margin[2] - headerHeight - 10) / 15.0F);
							// Each column is at least as wide as its label: a 5-letter label needs
							// 5 * 6 + 10 = 40 pt.
							for (int c = 0; c < 13; c++) {
								int nameWidth = Math.round(cellNames[c].length() * 6.0F + 10.0F);
								if (nameWidth > width[c]) {
									width[c] = nameWidth;
								}
							}
							// leere Spalten ausblenden
							for (int c = 0; c < mask.length; c++) {
								if (mask[c]) {
									mask[c] = false;
									// A selected column stays visible only if some data row, the
									// summary row excluded, has non-blank text in it.
									for (int r = 0; r < records.size() - 1; r++) {
										if (!records.get(r)[c].trim().isEmpty()) {
											mask[c] = true;
											break;
										}
									}
								}
							}
							// Spaltenbreiten bestimmen
							float free = pageWidth - margin[1] - margin[3];
							int flexCount = 0;
							// Fixed columns (dates, times, numbers) widen to their longest value,
							// summary row included, and are subtracted from the free space.
							// Visible flexible text columns (client to tags) split the rest
							// evenly. Example: A4 portrait leaves 595 - 60 = 535 pt; fixed widths
							// of 60, 40 and 70 leave 365 pt, which gives two text columns 182.5 pt
							// each.
							for (int c = 0; c < mask.length; c++) {
								if (mask[c]) {
									if (!flexible[c]) {
										for (int r = 0; r < records.size(); r++) {
											int valueWidth = Math.round(records.get(r)[c].length() * 6.0F + 10.0F);
											if (valueWidth > width[c]) {
												width[c] = valueWidth;
											}
										}
										free -= width[c];
										continue;
									}
									flexCount++;
								}
							}
							// With no visible flexible column, flexWidth is never added, so the
							// division by zero is simply avoided.
							float flexWidth = flexCount > 0 ? free / flexCount : free;
							float[] columnX = new float[columnCount];
							// columnX[c] is the left edge of column c. Hidden columns add no
							// width, so they collapse onto the next one, and the last column ends
							// at the page width minus the right margin.
							columnX[0] = margin[3];
							int lastColumn = columnCount - 1;
							for (int c = 0; c < lastColumn; c++) {
								if (flexible[c]) {
									columnX[c + 1] = columnX[c] + (mask[c] ? flexWidth : 0.0F);
								} else {
									columnX[c + 1] = columnX[c] + (mask[c] ? width[c] : 0);
								}
							}
							// The title stands in two PDF strings, so it is escaped as the cells are.
							String title = Export.getPrefs(exporter).getString("pdftitle", exporter.getString(R.string.export_title))
									.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
							// Objects 1 to 6 are fixed: document info, catalog, the page-tree
							// placeholder, the two Courier fonts and the shared resources. Page
							// and content objects are appended from 7 on, two per page.
							objects.add("%PDF-1.4\n".getBytes());
							objects.add(("1 0 obj\n<</Title (" + title
									+ ")\n/Creator (Hourbook Pro)\n/Producer (Hourbook Pro)\n/CreationDate (D:"
									+ timestamp + ")\n/ModDate (D:" + timestamp + ")>>\nendobj\n").getBytes());
							objects.add("2 0 obj\n<</Type/Catalog/Pages 3 0 R>>\nendobj\n".getBytes());
							// Objekt 3 (Seitenbaum) wird nach den Seiten gesetzt
							objects.add("".getBytes());
							// WinAnsiEncoding matches the CP1252 bytes that the page streams are
							// encoded with.
							objects.add("4 0 obj\n<</Type/Font/Subtype/Type1/Name/F1/BaseFont/Courier/Encoding/WinAnsiEncoding>>\nendobj\n".getBytes());
							objects.add("5 0 obj\n<</Type/Font/Subtype/Type1/Name/F2/BaseFont/Courier-Bold/Encoding/WinAnsiEncoding>>\nendobj\n".getBytes());
							objects.add("6 0 obj\n<</ProcSet[/PDF/Text]/Font<</F1 4 0 R /F2 5 0 R>>>>\nendobj\n".getBytes());

							// rowsDrawn records that at least one cell was written, so rules are
							// drawn. extraLines is the number of extra text lines the current row
							// needs. continued marks a record that spills over from the previous
							// page, of which only the unfinished columns are drawn.
							boolean rowsDrawn = false;
							int extraLines = 0;
							boolean continued = false;
							// One page per iteration, until every record including the summary row
							// has been laid out or the export is stopped.
							while (Export.getProgress(exporter) < records.size() && !Export.isStopped(exporter)) {
								StringBuilder page = new StringBuilder();
								if (!title.isEmpty()) {
									// Each text item opens with BT and the font, moves with Td,
									// shows an escaped string with Tj and closes with ET. Since y
									// counts up from the page bottom, the title sits at pageHeight
									// minus the top margin.
									page.append(fontTitle).append(margin[3]).append(" ").append(pageHeight - margin[0]).append(" Td\n(").append(title).append(")").append(" Tj\nET\n");
								}
								int headY = pageHeight - margin[0] - 25;
								for (int c = 0; c < mask.length; c++) {
									// Combined values are printed on every page as label: value
									// lines, 13 pt apart, below the title.
									if (cellTypes[c] && !combined[c].isEmpty()) {
										page.append(fontBold).append(margin[3]).append(" ").append(headY).append(" Td\n(").append(cellNames[c]).append(": ) Tj\n").append("/F1 ").append(fontSize).append(" Tf\n(").append(combined[c].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(")").append(" Tj\nET\n");
										headY -= 13;
									}
								}
								// Column labels sit at the top of the table area, and data line n
								// sits n * 15 pt below them.
								int rowY = pageHeight - margin[0] - headerHeight;

								// Spaltenköpfe
								for (int c = 0; c < columnCount; c++) {
									if (mask[c]) {
										// Labels wider than the column minus 10 pt are cut and end
										// in an ellipsis. cellNames is changed in place, so later
										// pages reuse the shortened label. Labels are centred in
										// the available space.
										float right = c >= lastColumn ? pageWidth - margin[1] : columnX[c + 1];
										float available = right - columnX[c] - 10.0F;
										float textWidth = cellNames[c].length() * 6.0F;
										if (textWidth > available) {
											cellNames[c] = cellNames[c].substring(0, Math.round(available / 6.0F) - 1) + "\u2026";
											textWidth = cellNames[c].length() * 6.0F;
										}
										page.append(fontBold).append(columnX[c] + Math.round((available - textWidth) / 2.0F)).append(" ").append(rowY).append(" Td\n(").append(cellNames[c]).append(")").append(" Tj\nET\n");
									}
								}

								// Datenzeilen
								int line = 1;
								while (line < linesPerPage) {
									if (Export.getProgress(exporter) >= records.size()) {
										// After the last record, a double rule of two 0.25 pt
										// lines, 1 pt apart, closes the table below the final row.
										if (rowsDrawn) {
											// doppelte Abschlusslinie
											for (int n = 0; n < 2; n++) {
												page.append("0.25 w\n");
												page.append(margin[3]);
												page.append(" ");
												int lineY = rowY - 4 - n;
												page.append(lineY);
												page.append(" m\n");
												page.append(pageWidth - margin[1]);
												page.append(" ");
												page.append(lineY);
												page.append(" l\nb\n");
											}
										}
										break;
									}
									rowY = pageHeight - margin[0] - headerHeight - line * 15;
									extraLines = 0;
									// The progress value is the index of the record being drawn.
									String[] row = records.get(Export.getProgress(exporter));
									for (int c = 0; c < columnCount; c++) {
										if (!mask[c]) {
											continue;
										}
										// bei Fortsetzung nur noch Spalten mit Resttext
										if (continued && wrapOffset[c] <= 0) {
											continue;
										}
										float textWidth = row[c].length() * 6.0F;
										float right = c < lastColumn ? columnX[c + 1] : pageWidth - margin[1];
										float cellWidth = right - columnX[c];
										int previousLines;
										// Text that would come within 5 pt of the column edge is
										// wrapped; shorter text is drawn on one line.
										if (!(textWidth < cellWidth - 5.0F)) {
											// Zeilenumbruch für zu lange Zellinhalte
											previousLines = extraLines;
											String text = row[c].trim();
											// wrapOffset[c] holds how many characters of this cell
											// were already printed on an earlier page. Resumed
											// text skips them and starts with an ellipsis.
											if (text.length() > wrapOffset[c]) {
												text = text.substring(wrapOffset[c]).trim();
												if (wrapOffset[c] > 0) {
													text = "\u2026" + text;
													wrapOffset[c]--;
												}
											} else {
												wrapOffset[c] = 0;
											}
											StringBuilder wrapped = new StringBuilder();
											// Two characters per line are kept as padding: a 120
											// pt column gives round(20) - 2 = 18 characters.
											int charsPerLine = Math.round(cellWidth / 6.0F) - 2;
											int start = 0;
											int count = 0;
											extraLines = 0;
											for (int pos = 0; pos < text.length(); pos++) {
												// When a line is full, the break moves back to the
												// last space in that chunk if it has one, and pos
												// steps back so the moved word starts the next line.
												// Each break closes the string, moves 15 pt down
												// with TD and opens a new string, counting one extra
												// line.
												if (count >= charsPerLine) {
													int end = start + charsPerLine;
													int lastSpace = text.substring(start, end).trim().lastIndexOf(" ");
													int back;
													if (lastSpace > -1) {
														back = charsPerLine - lastSpace - 1;
														pos -= back;
													} else {
														back = 0;
													}
													wrapped.append(text.substring(start, end - back)
															.replace("\\", "\\\\")
															.replace("(", "\\(").replace(")", "\\)")
															.trim());
													wrapped.append(") Tj\n0 -");
													wrapped.append(15);
													wrapped.append(" TD\n(");
													extraLines++;
													start = pos;
													count = 0;
												}
												count++;
												int end = start + charsPerLine;
												// Ends once the remaining text fits on the current
												// line.
												if (end >= text.length() || pos >= text.length() - 1) {
													wrapOffset[c] = 0;
													break;
												}
												// Seitenende: Rest auf der nächsten Seite fortsetzen
												if (line + extraLines >= linesPerPage - 1) {
													int lastSpace = text.substring(start, end).trim().lastIndexOf(" ");
													int cut = end - (lastSpace > -1 ? charsPerLine - lastSpace - 1 : 0) - 1;
													text = text.substring(0, cut) + "\u2026";
													wrapOffset[c] += cut;
													break;
												}
											}
											// The last chunk is escaped like the others; the TD
											// that follows the font places the first line at the
											// column's left edge.
											wrapped.append(text.substring(start)
													.replace("\\", "\\\\")
													.replace("(", "\\(").replace(")", "\\)")
													.trim()).append(")");
											page.append(fontMain);
											page.append(columnX[c]);
											page.append(" ");
											page.append(rowY);
											page.append(" TD\n(");
											page.append(wrapped.toString());
											page.append(" Tj\nET\n");
										} else {
											previousLines = extraLines;
											// Only the summary row, the last record, uses the bold
											// font.
											page.append(Export.getProgress(exporter) >= records.size() - 1 ? fontBold : fontMain);
											// Right-aligned text ends 10 pt before the column
											// edge: a 36 pt text in an 80 pt cell starts at
											// columnX + 34.
											page.append(rightAligned[c] ? columnX[c] + Math.round(cellWidth - textWidth - 10.0F) : columnX[c]);
											page.append(" ");
											page.append(rowY);
											page.append(" Td\n(");
											page.append(row[c]
													.replace("\\", "\\\\")
													.replace("(", "\\(").replace(")", "\\)"));
											page.append(")");
											page.append(" Tj\nET\n");
											wrapOffset[c] = 0;
											extraLines = 0;
										}
										// A row is as tall as its tallest cell, so the largest
										// wrap count among its columns is kept.
										if (extraLines <= previousLines) {
											extraLines = previousLines;
										}
										rowsDrawn = true;
									}
									// The row uses up its extra lines. If any column still has
									// text carried in wrapOffset, progress is not advanced, and
									// the same record continues on the next line or page with
									// continued set.
									line += extraLines;
									int remaining = 0;
									for (int c = 0; c < wrapOffset.length; c++) {
										remaining += wrapOffset[c];
									}
									if (remaining == 0) {
										Export.setProgress(exporter, Export.getProgress(exporter) + 1);
										continued = false;
									} else {
										continued = true;
									}
									// A rule is drawn 10 pt above each row's baseline. It is 0.75
									// pt thick above the summary row, once progress has passed the
									// last record, and 0.25 pt elsewhere.
									if (rowsDrawn) {
										// Trennlinie über der Zeile
										page.append(Export.getProgress(exporter) < records.size() ? "0.25" : "0.75");
										page.append(" w\n");
										page.append(margin[3]);
										page.append(" ");
										int lineY = rowY + 10;
										page.append(lineY);
										page.append(" m\n");
										page.append(pageWidth - margin[1]);
										page.append(" ");
										page.append(lineY);
										page.append(" l\nb\n");
									}
									line++;
								}

								// senkrechte Trennlinien
								for (int c = 1; c < columnCount; c++) {
									// Vertical separators sit 5 pt left of every visible column
									// that does not start at the left margin. They run from the
									// header top to just below the last row on this page, reaching
									// 2 pt further down for the final rows.
									if (mask[c] && columnX[c] > margin[3]) {
										page.append("0.25 w\n");
										page.append(columnX[c] - 5.0F);
										page.append(" ");
										page.append(pageHeight - margin[0] - headerHeight + 10);
										page.append(" m\n");
										page.append(columnX[c] - 5.0F);
										page.append(" ");
										page.append(rowY - 15 * extraLines - (Export.getProgress(exporter) >= records.size() - 1 ? 4 : 2));
										page.append(" l\nb\n");
									}
								}
								pages.add(page.toString());
							}

							// A stopped export writes no PDF body, and the file is deleted
							// afterwards.
							if (!Export.isStopped(exporter)) {
								int pageIndex = 0;
								int pageCount = 0;
								// Each page becomes two objects: a Page object that refers to the
								// shared resources, numbered objects.size(), and its content
								// stream, numbered one higher. kids collects the page references
								// for the page tree.
								while (pageIndex < pages.size()) {
									String content = pages.get(pageIndex);
									int footerX = margin[3];
									int footerY = margin[2];
									String stateLabel = exporter.getString(R.string.export_state);
									String pageLabel = exporter.getString(R.string.export_page);
									pageIndex++;
									String pageText = pageLabel + " " + pageIndex + " " + exporter.getString(R.string.export_of)
											+ " " + pages.size();
									float pageTextWidth = pageText.length() * 6.0F;
									float pageTextX = pageWidth - margin[1] - pageTextWidth;
									int pageTextY = margin[2];
									kids.append(objects.size());
									kids.append(" 0 R ");
									pageCount++;
									objects.add((objects.size()
											+ " 0 obj\n<</Type/Page/Parent 3 0 R/Resources 6 0 R/Contents "
											+ (objects.size() + 1) + " 0 R>>\nendobj\n").getBytes());
									// The footer puts the export date at the left margin and the
									// page x of n text, right-aligned, on the bottom margin line.
									// The text is encoded in CP1252 before compression.
									dos.write((content + fontMain + footerX + " " + footerY + " Td\n(" + stateLabel + ": " + now
											+ ") Tj\nET\n" + fontMain + pageTextX + " " + pageTextY + " Td\n(" + pageText + ") Tj\nET\n")
											.getBytes("CP1252"));
									dos.flush();
									// finish() writes the final block and checksum, and the
									// reset() calls below make each page a complete, separate
									// Flate stream.
									dos.finish();
									data.flush();
									byte[] stream = data.toByteArray();
									// Length is the compressed byte count, which a PDF reader uses
									// to find endstream.
									baos.write((objects.size() + " 0 obj\n<</Filter/FlateDecode/Length "
											+ stream.length + ">>stream\n").getBytes());
									baos.write(stream);
									baos.write("\nendstream\nendobj\n".getBytes());
									baos.flush();
									objects.add(baos.toByteArray());
									baos.reset();
									deflater.reset();
									data.reset();
								}
								// Closing dos also closes data. A deflater passed in by the caller
								// is not ended by close, so end() releases it here.
								dos.close();
								deflater.end();
								data.close();
								// The placeholder at index 3 is replaced now that the page
								// references and the count are known. MediaBox is set once on the
								// page tree and inherited by every page.
								objects.set(3,
										("3 0 obj\n<</Type/Pages/Kids[" + kids.toString() + "]/Count " + pageCount
												+ "/MediaBox[0 0 " + pageWidth + " " + pageHeight + "]>>\nendobj\n").getBytes());

								// Querverweistabelle
								StringBuilder xref = new StringBuilder("xref\n0 " + objects.size()
										+ " \n0000000000 65535 f \n");
								// Offsets are running sums of object sizes: the entry written
								// after adding object n is where object n+1 begins. For example,
								// the 9-byte %PDF-1.4 header puts object 1 at 0000000009. The
								// final sum is where the xref itself starts, and it becomes
								// startxref.
								int position = 0;
								for (int n = 0; n < objects.size(); n++) {
									position += objects.get(n).length;
									if (n < objects.size() - 1) {
										// Left-pads the offset with zeros to the 10 digits each
										// xref entry needs.
										xref.append("0000000000".substring(0, 10 - String.valueOf(position).length()));
										xref.append(position);
										xref.append(" 00000 n \n");
									}
								}
								// Size counts the objects before the xref is appended; Info and
								// Root point to objects 1 and 2.
								objects.add((xref.toString() + "trailer\n<</Size " + objects.size()
										+ "/Info 1 0 R/Root 2 0 R>>\nstartxref\n" + position + "\n%%EOF\n")
										.getBytes());
								// The PDF goes to out directly, without passing through writer.
								for (byte[] bytes : objects) {
									out.write(bytes, 0, bytes.length);
								}
								out.flush();
							}
						}
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			database.close();
			writer.close();
			out.close();

			// A cancelled export leaves a partial file, so the file is removed and the cancel
			// message is shown.
			if (Export.isStopped(exporter)) {
				if (exporter.outputFile.exists()) {
					exporter.outputFile.delete();
				}

				exporter.runOnUiThread(new MessageRunnable(exporter, exporter.getString(R.string.toast_export_cancel), 0));
			} else {
				// Waits 2 s after the file is complete before posting ExportUiRunnable step 2; an
				// interrupt only logs and cuts the wait short.
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException ie) {
					Log.v(null, ie.toString());
				}
				exporter.runOnUiThread(new ExportUiRunnable(this, 2));
			}
		} catch (IOException e) {
			// ...mit Fehlermeldung
			exporter.runOnUiThread(new MessageRunnable(exporter, exporter.getString(R.string.toast_export_unsuccessful), 0));

			Log.v(null, e.toString());
		}
		// Reached after success, after cancellation and after an IOException.
		Export.finishExport(exporter);
	}
}
