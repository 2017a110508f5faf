package net.obdalin.timelog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.obdalin.timelog.activation.R;

import unnamed.AdoptItemClickListener;
import unnamed.AlertBuilder;
import unnamed.AlertParams;
import unnamed.AppDialog;
import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.ChoiceOrFileAdapter;
import unnamed.ExtensionFilenameFilter;
import unnamed.FileComparator;
import unnamed.FileItemClickListener;
import unnamed.NameTextWatcher;
import unnamed.ProgressWebViewClient;
import unnamed.RenameButtonClickListener;
import unnamed.AppUtils;

/**
 * Lists one directory, filtered by the accepted extensions. Each file gets a context menu to show,
 * send, rename or delete it.
 */
public class Filemanager extends BaseActivity
{
	
	public static final int DEFAULT_FLAGS = 0;
	
	//listview variables
	public ListView fileList;
	public ChoiceOrFileAdapter fileAdapter;
	/**
	 * The same list is held by fileAdapter. Change it in place and call notifyDataSetChanged;
	 * never replace it.
	 */
	public ArrayList files;
	
	//object variables
	public File currentDir, selectedFile; //current directory, currently selected file
	
	/**
	 * Replaced in onCreate by the preference, which falls back to "".
	 */
	public String buttonColor = "blue";
	
	//local variables
	public String[] acceptedExtensions;
	public boolean showHidden = false; //set to true to show hidden files
	public boolean sendMode = false, darkTheme;
	
	@Override
	public final void onConfigurationChanged(final Configuration newConfig)
	{
		//apply language settings
		AppUtils.applyLanguage(this);
		
		//call superclass
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem aItem)
	{
		AlertBuilder builder;
		AppDialog alertDialog;
		
		switch (aItem.getGroupId())
		{
			// Group ids match those added in onCreateContextMenu. The item id is the list position
			// of the file.
			case 1: //show a file
				
				//determine type of file and open it
				if (selectedFile.getName().endsWith(".htm") || selectedFile.getName().endsWith(".html") ||
				selectedFile.getName().endsWith(".csv"))
				{
					//initialize layout
					View showLayout = getLayoutInflater().inflate(R.layout.dialog_show, null);
					
					//get progress bar
					ProgressBar progressBar = showLayout.findViewById(R.id.progressbar_show);
					
					//get webview
					WebView webview = showLayout.findViewById(R.id.webview_show);
					
					//disable hardware acceleration
					webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					
					//set web view client
					webview.setWebViewClient(new ProgressWebViewClient(progressBar, webview, 1));
					
					//initialize string builder
					StringBuilder stringBuilder = new StringBuilder();
					
					//set text color
					String color = darkTheme ? "white" : "black";
					
					BufferedReader bufReader = null;
					
					try
					{
						//open file and load the content in a web view
						if (selectedFile.getName().endsWith(".csv"))
						{
							//initialize reader
							bufReader =
							new BufferedReader(new InputStreamReader(new FileInputStream(selectedFile), "CP1252"));
							
							stringBuilder.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
								"<html><body>" + "<head><style type=\"text/css\">" + "body{color:");
							stringBuilder.append(color);
							stringBuilder.append(
								"; font-size:small; white-space:nowrap; padding:0; margin:0;}</style></head>");
							
							//read file
							String line;
							
							//process all lines
							while ((line = bufReader.readLine()) != null)
							{
								// The file's text is shown as text, not read as markup.
								stringBuilder.append(TextUtils.htmlEncode(line));
								stringBuilder.append("<br>");
							}
							
							//close html tags
							stringBuilder.append("</body></html>");
							
							//show html
							webview.loadDataWithBaseURL(null, stringBuilder.toString(), "text/html", "UTF-8", null);
						}
						// A style is injected only where "<html>" or "<head>" stands alone on a
						// line. Any other layout is shown unchanged.
						if (selectedFile.getName().endsWith(".htm") || selectedFile.getName().endsWith(".html"))
						{
							//initialize buffered reader
							bufReader = new BufferedReader(
								new InputStreamReader(new FileInputStream(selectedFile), Charset.forName("UTF-8")));
							
							//current line
							String line;
							
							//process all lines
							while ((line = bufReader.readLine()) != null)
							{
								if (line.equals("<html>"))
								{
									stringBuilder.append("<html><body>");
								}
								else if (line.equals("<head>"))
								{
									stringBuilder.append(
										"<head><style type=\"text/css\">body{color:");
									stringBuilder.append(color);
									stringBuilder.append(
										"; font-size:small; padding:0; margin:0;} table{font-size:small; white-space:nowrap;}</style>");
								}
								else
								{
									// The line break keeps words on either side of it apart.
									stringBuilder.append(line).append('\n');
								}
							}
							
							//show html
							webview.loadDataWithBaseURL(null, stringBuilder.toString(), "text/html", "UTF-8", null);
						}
						
						//close reader
						if (bufReader != null) bufReader.close();
					}
					catch (Exception e)
					{
						Log.v(null, e.toString());
					}
					
					//set transparent background
					webview.setBackgroundColor(Color.TRANSPARENT);
					
					//create dialog
					builder = new AlertBuilder(Filemanager.this);
					
					//define title
					((AlertParams)builder.params).title = selectedFile.getName();
					
					//use custom layout
					builder.setView(showLayout);
					
					//add positive button
					builder.setPositiveButton(R.string.button_ok, new ButtonClickListener(3));
					
					builder.show();
				} //show PDF files
				else if (selectedFile.getName().endsWith(".pdf"))
				{
					AppUtils.openPdf(this, selectedFile);
				}
				
				break;
			
			case 2: //send a file
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				
				//create URI
				Uri fileUri = FileProvider.getUriForFile(Filemanager.this, getPackageName() + ".fileprovider",
				(File)fileList.getItemAtPosition(aItem.getItemId()));
				
				//add URI to the intent
				sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				//determine input type
				if (selectedFile.getName().endsWith(".pdf"))
				{
					// Any file that is not a PDF is sent as text/plain.
					sendIntent.setType("application/pdf");
				}
				else
				{
					sendIntent.setType("text/plain");
				}
				
				Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.chooser_send_file));
				startActivity(chooserIntent);
				
				break;
			
			case 3: //rename a file
				
				final File dialogFile = (File)fileList.getItemAtPosition(aItem.getItemId());
				
				View renameLayout = getLayoutInflater().inflate(R.layout.dialog_rename, null);
				
				//Get file name and file extension
                String fileName = dialogFile.getName();
				// Expects a dot in the name. The extension keeps its dot, so "a.b.csv" gives
				// ".csv" and "a.b".
				String fileExtension = fileName.substring(fileName.lastIndexOf("."));
				String fileNameWithoutExtension = fileName.substring(0, fileName.length() - fileExtension.length());
				
				//get file name field
				final EditText fileNameField = renameLayout.findViewById(R.id.edittext_edit);
				
				//set file name
				fileNameField.setText(fileNameWithoutExtension);
				fileNameField.selectAll();
				
				//set focus on file name field
				fileNameField.setFocusableInTouchMode(true);
				fileNameField.requestFocus();
				
				//add text listener
				fileNameField.addTextChangedListener(new NameTextWatcher(fileNameField, 0));
				
				//create dialog
				builder = new AlertBuilder(Filemanager.this);
				
				//define title
				builder.setTitle(R.string.dialog_rename);
				
				//use custom layout
				builder.setView(renameLayout);
				
				//add negative button
				builder.setNegativeButton(R.string.button_cancel, new ButtonClickListener(3));
				
				//add positive button
				builder.setPositiveButton(R.string.button_ok, new ButtonClickListener(3));
				
				alertDialog = builder.create();
				
				if (alertDialog.getWindow() != null)
				{
					// Opens the keyboard together with the dialog.
					alertDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
				alertDialog.show();
				
				//rename the file when the positive button is clicked
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new RenameButtonClickListener(this, fileNameField, fileNameWithoutExtension, dialogFile,
					fileExtension, alertDialog));
				
				break;
			
			case 4: //delete a file
				
				final File fileToDelete = (File)fileList.getItemAtPosition(aItem.getItemId());
				
				//show warning message
				builder = new AlertBuilder(this);
				
				AlertParams params = (AlertParams)builder.params;
				params.iconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
				builder.setTitle(R.string.dialog_delete);
                // The message embeds the file name.
                params.message = getString(R.string.message_delete3, fileToDelete.getName());
				builder.setNegativeButton(R.string.button_no, new ButtonClickListener(3));
				
				// Yes passes the file to AdoptItemClickListener with code 1.
				builder.setPositiveButton(R.string.button_yes, new AdoptItemClickListener(this, fileToDelete, 1));
				builder.show();
				
				break;
		}
		
		return true;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		//apply theme
		darkTheme = AppUtils.applyTheme(this);
		
		//apply language settings
		AppUtils.applyLanguage(this);
		
		//call superclass
		super.onCreate(savedInstanceState);
		
		//set layout
		setContentView(R.layout.filemanager);
		
		//set title
		setTitle(R.string.activity_filemanager);
		
		//enable "up" navigation
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//get default preferences
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//get button color
		buttonColor = defaultPrefs.getString("button_color", "");
		
		//get the empty file list view
		TextView emptyView = findViewById(R.id.textview_empty);
		
		//get the listview
		fileList = findViewById(R.id.listview);
		
		//listen to context menu creation
		fileList.setOnCreateContextMenuListener(this);
		
		//set empty view
		fileList.setEmptyView(emptyView);
		
		//add onclick listener
		fileList.setOnItemClickListener(new FileItemClickListener(this, 0));
		
		//determine root directory
		currentDir = new File("/");
		
		//initialize list for files
		files = new ArrayList<>();
		
		//create adapter
		fileAdapter = new ChoiceOrFileAdapter(this, this, files);
		
		//add adapter to list view
		fileList.setAdapter(fileAdapter);
		
		//default values
		acceptedExtensions = new String[0];
		
		// A missing, null or empty path leaves the listing at "/".
		if (getIntent().hasExtra("file_path"))
		{
			String path = getIntent().getStringExtra("file_path");
			
			if (path != null && !path.isEmpty())
			{
				//get current directory
				currentDir = new File(path);
			}
		}
		if (getIntent().hasExtra("show_hidden_files"))
		{
			//get extra for showing hidden files
			showHidden = getIntent().getBooleanExtra("show_hidden_files", false);
		}
		if (getIntent().hasExtra("accepted_file_extensions"))
		{
			ArrayList<String> extensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
			// A null list counts as no extensions, the same as when the extra is absent.
			acceptedExtensions = extensions != null ? extensions.toArray(new String[0]) : new String[0];
		}
		if (getIntent().hasExtra("send"))
		{
			sendMode = getIntent().getBooleanExtra("send", false);
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
	{
		//get info on the selected item
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aMenuInfo;
		
		//get selected file
		selectedFile = (File)fileList.getItemAtPosition(info.position);
		
		//only create items for files, but not for folders
		if (!selectedFile.isDirectory())
		{
			if (selectedFile.getName().endsWith(".htm") || selectedFile.getName().endsWith(".html") ||
			selectedFile.getName().endsWith(".csv") || selectedFile.getName().endsWith(".pdf"))
				aMenu.add(1, info.position, 1, R.string.menu_show);
			if (sendMode) aMenu.add(2, info.position, 1, R.string.menu_send);
			aMenu.add(3, info.position, 1, R.string.menu_rename);
			aMenu.add(4, info.position, 1, R.string.item_delete);
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		//inflate menu
		getMenuInflater().inflate(R.menu.menu_filemanager, menu);
		
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) //home/up
		{
			//finish the activity
			finish();
		}
		else if (item.getItemId() == R.id.item_help)
		{
			//create help intent
			Intent callHelp = new Intent(Filemanager.this, Help.class);
			
			//set category
			callHelp.putExtra("site", "filemanager");
			
			startActivity(callHelp);
		}
		
		return true;
	}
	
	@Override
	public final void onResume()
	{
		//refresh files
		refreshFiles();
		
		//call superclass implementation
		super.onResume();
	}
	
	
	//methods
	
	/**
	 * Loads the current directory.
	 */
	public final void refreshFiles()
	{
		//remove all files from list
		files.clear();
		
		//add parent directory item
		if (!currentDir.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
			files.add(new File(".."));
		
		//get a filter for the accepted file extensions
		ExtensionFilenameFilter filter = new ExtensionFilenameFilter(acceptedExtensions);
		
		//list files
		System.out.println(currentDir);
		// listFiles returns null when currentDir is not a readable directory. The list then holds
		// at most "..".
		File[] filesArray = currentDir.listFiles(filter);
		
		//check if files exist
		if (filesArray != null && filesArray.length > 0)
		{
			//add all files to array list
			for (File f : filesArray)
			{
				// Hidden entries are skipped unless the show_hidden_files extra was true.
				if (!f.isHidden() || showHidden)
				{
					files.add(f);
				}
			}
			//sort files
			files.sort(new FileComparator(0));
		}
		
		//refresh list view
		fileAdapter.notifyDataSetChanged();
	}
}
