/*
 * Browses device storage, showing folders plus .pdf and .epub files, lets the user select files,
 * and copies the selection into the user folder. The copy runs on a background thread behind a
 * cancellable progress dialog. getFileDir rebuilds the parallel items and paths lists for one
 * folder, putting the "back2root" and "back2up" entries first, and onItemClick and onKeyDown
 * navigate through those lists. After an import, leaving from the root returns BACK_CODE with a
 * "load" extra, and the imported files are moved to the top of the merged local product order.
 */
package pl.lorriren.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.activities.adapters.FileImportAdapter;
import pl.lorriren.prod.LocalProductInfo;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductMerger;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Skin;
import pl.lorriren.views.LeftMenu;
import pl.lorriren.views.NavigationBar;

public class FileImportActivity extends BaseActivity implements FileFilter,
		NavigationBar.OnButtonClickListener, AdapterView.OnItemClickListener
{

	public static final String ACTIVITY_TRACK_NAME = "WidokImportPlikow";
	/**
	 * BACK_CODE
	 * Kod zostanie zwrocony przez activite, jesli zostaly zaimportowane jakies pozycje
	 */
	public static int BACK_CODE = 3333;

	private ListView lista;
	private String rootPath;
	private String currentPath;
	private String sdCardPath;
	private boolean imported = false;

	/**
	 * Parallel lists: items[i] is the label shown for row i and paths[i] is the path it opens.
	 * Indexes 0 and 1 hold the navigation entries when they are present.
	 */
	private List<String> items = null;
	private List<String> paths = null;

	private FileImportAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);

		sdCardPath = CompilationOwner.SD_ROOT
				.getAbsolutePath();

		// When the SD path lies under /mnt/, browsing may climb up to /mnt itself; for example,
		// /mnt/sdcard gives the root /mnt. Otherwise the root and the start folder are the same
		// path.
		rootPath = sdCardPath;
		if (rootPath.startsWith("/mnt/"))
			rootPath = "/mnt";

		currentPath = rootPath;

		body = findViewById(R.id.Body);
		
		lista = (ListView) findViewById(R.id.FileList);
		lista.setOnItemClickListener(this);

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);

		navigation.ButtonAddHide();
		navigation.ButtonSearchHide();
		navigation.ButtonShopHide();
		navigation.ButtonsAddListener(this);

		getFileDir(sdCardPath);

		handleOrientationChange(getResources().getConfiguration());
		
		menuLeft.HighLight(LeftMenu.ITEM_IMPORT);
	}

	/**
	 * ReloadSkin
	 * Ustawia kolor separatora listy zgodnie z aktualna skorka
	 */
	public void ReloadSkin()
	{
		int listDividerColorRid = R.color.navigation_border;
		switch (Skin.getSkin())
		{
		case Skin.SKIN_PLAY:
			listDividerColorRid = R.color.navigation_border_play;
			break;
		case Skin.SKIN_WP:
			listDividerColorRid = R.color.navigation_border_wp;
			break;
		}

		// The divider height is saved and restored because setting a new divider drawable can
		// change it.
		int div = lista.getDividerHeight();
		lista.setDivider(new ColorDrawable(getResources().getColor(
				listDividerColorRid)));
		lista.setDividerHeight(div);
	}

	@Override
	protected void onResume()
	{
		if (curentSkin != Skin.getSkin())
		{
			ReloadSkin();
			lista.invalidate();
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean out = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Back first closes the slide menu. At the root it ends the screen; anywhere else it
			// moves up one folder.
			if (isMenuShow())
			{
				slideMenu();
				return true;

			}
			else if (currentPath.equals(rootPath))
			{
				
				// The result is set only when something was imported; the base key handling still
				// runs afterwards.
				if(imported)
				{
					Intent intent = getIntent();
					intent.putExtra("load", true);
					setResult(BACK_CODE, intent);
					finish();
				}

				return super.onKeyDown(keyCode, event);
			}
			else if (currentPath.equals(sdCardPath))
			{
				// In the SD folder no "back2root" entry is added, so when the root is above it,
				// index 0 is "back2up" and leads to the parent folder.
				if (items.size() > 0)
				{
					getFileDir(paths.get(0));
					return true;
				}

			}

			else if (items.size() > 1)
			{
				// Elsewhere index 0 is "back2root" and index 1 is "back2up". For example, in
				// /mnt/sdcard/books, paths.get(1) is /mnt/sdcard.
				getFileDir(paths.get(1));
				return true;
			}
			else
			{

				return super.onKeyDown(keyCode, event);
			}

		}
		if (!out)
			out = super.onKeyDown(keyCode, event);

		return out;
	}

	private void getFileDir(String dirPath)
	{
		currentPath = dirPath;
		navigation.HeaderSetText(dirPath);

		items = new ArrayList<String>();
		paths = new ArrayList<String>();

		File f = new File(dirPath);
		// listFiles filters through accept and returns null when the folder can't be read, which
		// the check below handles.
		File[] files = f.listFiles(this);
		
		
		if (!dirPath.equals(sdCardPath))
		{
			items.add("back2root");
			paths.add(sdCardPath);
		}

		if (!dirPath.equals(rootPath))
		{
			items.add("back2up");
			paths.add(f.getParent());
		}

		
		if(files!=null)
		for (int i = 0; i < files.length; i++) 
		{
			File file = files[i];

			items.add(file.getName());
			paths.add(file.getPath());

		}

		adapter = new FileImportAdapter(this, items, paths);
		lista.setAdapter(adapter);

		navigation.HideToolBarBottom();
		navigation.ShowSeparator();

	}

	public boolean accept(File file)
	{
		boolean out = false;
		String name = file.getName().toLowerCase();
		// Names that start with a dot are skipped for folders and files alike. Files must also not
		// be hidden and must end in .pdf or .epub in any case; for example, "Book.PDF" passes.
		if (name.charAt(0) != '.')
		{

			if (file.isDirectory())
				out = true;
			else
			{
				if (file.isHidden() == false)
				{
					if (name.endsWith(".pdf") || name.endsWith(".epub"))
					{
						out = true;
					}
				}
			}
		}
		return out;
	}

	public void OnClickListener(View v, int clickType)
	{
		switch (clickType)
		{
		case NavigationBar.BUTTON_BACK:
			// On this screen the navigation back button starts importing the selected files
			// instead of leaving.
			importFiles(adapter.getSelectedFiles());
			break;
		default:
			super.OnClickListener(v, clickType);
			break;

		}
	}

	private void importFiles(final File[] list)
	{
		if (list == null)
			return;

		// Reset before each run. The dialog's cancel listener sets it and the worker checks it
		// before each file, so a cancel takes effect after the current copy ends.
		stopAction = false;

		// Przygotowanie progresdialoga
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Importowanie...");
		progressDialog.setMax(list.length);
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						stopAction = true;
					}

				});
		progressDialog.show();

		// Proces importowania
		Thread importer = new Thread(new Runnable()
		{
			// Counts processed files, whether or not they failed, and feeds the dialog's progress;
			// the posted runnables read it when they run, not when they were posted.
			int downloaded = 0;
			boolean failed = false;

			public void run()
			{
				for (int i = 0; i < list.length; i++)
				{

					if (stopAction == true)
						break;

					if (!FileImportActivity.copyFile(list[i]))
						failed = true;

					downloaded++;
					myHandler.post(new Runnable()
					{

						public void run()
						{
							progressDialog.setProgress(downloaded);

						}
					});
				}
				// After the loop one alert reports, in this order of precedence, a cancel, a
				// partial failure, or success. Its button clears the selection, and imported
				// becomes true in every case.
				myHandler.post(new Runnable()
				{
					public void run()
					{
						ZLAndroidApplication.Instance().MakeAlert(FileImportActivity.this, stopAction ? "Przerwano import" : failed ? "Nie udało się zaimportować niektórych plików" : "Zaimportowano pliki", null, null, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								clearSelection();
							}
							
						}, null, true);
						
						progressDialog.dismiss();
						imported = true;
					}
				});
				
				// Merges local products with empty remote and order lists, then moves each product
				// whose name equals an imported file name to the top of the order. This runs on
				// the worker after the alert has been posted.
				LocalProductInfo[] localList = LocalLIBManager.getInstance().getUserLocal();
				Product[] finalList = ProductMerger.MergeLocalSide(new LocalProductInfo[0], localList, new int[0]);
				if(finalList!=null)
				{
					for(int i=0;i<list.length;i++)
					{
						for(int j=0;j<finalList.length;j++)
						{
							if(list[i].getName().equals(finalList[j].getName()))
							{
								finalList[j].MoveToOrderTop();
								break;
							}
						}
					}
				}

			}
		});
		importer.setDaemon(true);
		importer.start();
	}

	private void clearSelection()
	{
		adapter.clearSelected();
		navigation.HideToolBarBottom();
		navigation.ShowSeparator();
	}

	boolean stopAction = false;

	

	/**
	 * Returns true when the file was copied or a file of the same name already sits in the user
	 * folder, which is then left untouched. Returns false when input is missing or the copy
	 * throws; a partly written file is then deleted.
	 */
	public static boolean copyFile(File input)
	{
		boolean out = false;
		if (input.exists())
		{
			InputStream in;

			// mkdirs creates the user folder on the first import and leaves an existing folder as
			// it is.
			File uDir = new File(CompilationOwner.getUserFolder());
			
			uDir.mkdirs();
			File output = new File(CompilationOwner.getUserFolder() + "/" + input.getName());
			
			if (output.exists())
			{
				out = true;
			} else
				try
				{
					in = new FileInputStream(input);
					try
					{
						OutputStream ou = new FileOutputStream(output);
						// The nested finally blocks close both streams even when the copy throws,
						// closing the output before the input.
						try
						{
							copyFile(in, ou);
						} finally
						{
							ou.close();
						}
					} finally
					{
						in.close();
					}
					// The import is tracked only after both streams have closed without error.
					GoogleAnalytics.TrackEventImportProduct(input);
					out = true;
				} catch (Exception e)
				{
					output.delete();
					if (LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
		}
		return out;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1, writing only the bytes read; a final
		// chunk of 300 bytes writes 300, not 1024. The streams are left open for the caller.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// position indexes paths directly, because the adapter was built from the same lists.
		File file = new File(paths.get(position));

		if (file.isDirectory())
			getFileDir(paths.get(position));
		else
		{
			// A file that already sits in the user folder can't be selected; only a toast is
			// shown.
			if (CompilationOwner.getUserFolder()
					.equals(file.getParent()))
			{
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_import_wron_folder);
			}
			else
			{
				adapter.setSelected(position);
				// The header shows the selection count, and the bottom toolbar hides again once no
				// file is selected.
				int selected = adapter.countSelected();
				if (selected > 0)
				{
					navigation.Header2SetText("Zaznaczono (" + selected + ")", "");
					navigation.ShowToolBarBottom(false);
				}
				else
				{
					navigation.HideToolBarBottom();
					navigation.ShowSeparator();
				}
			}
		}
	}
}
