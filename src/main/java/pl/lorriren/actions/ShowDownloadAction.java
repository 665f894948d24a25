/*
 * Handles a tap on a product whose file is not on the device. run checks the file status and
 * either opens a confirmation dialog or shows a toast. On confirmation, the dialog callback queues
 * the download in one of two ways. When offline, or when online use is off, the element is built
 * from product fields only. When online, DRM products go through DRM.addDRMToDownload and other
 * products through tryAddDownloadElements, which fetches part links from the server. After a
 * successful online add, local products that share the product's group id are gathered and sorted
 * by order time. provider is set by run and read by DownloadNow, so run must come first.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.activities.adapters.ProduktComparator;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.drm.DRM;
import pl.lorriren.prod.LocalProductInfo;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.prod.ProductMerger;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.Part;
import pl.lorriren.structs.TypeFile;

public class ShowDownloadAction implements Action
{
	/**
	 * Assigned on every run call and used to build the dialog, so it is only valid once run has
	 * been called.
	 */
	private Activity provider;
	private Product p;
	private ProduktListAdapter adapter;

	public ShowDownloadAction(Product p,ProduktListAdapter adapter)
	{
		this.p = p;
		this.adapter = adapter;
	}

	@Override
	public void run(Activity provider)
	{
		this.provider = provider;
		Product downloadProdukt = p;
		// Only FILESTATUS_000 leads to the download dialog. FILESTATUS_050 only shows a toast, and
		// any other status does nothing.
		if(downloadProdukt.getFileStatus() == Product.FILESTATUS_000)
		{
			// The free-space value from DownloadManager must exceed 10 before a download is
			// offered; otherwise only the storage toast is shown.
			if(DownloadManager.SDFreeSpace() > 10)
			{
				DownloadNow(downloadProdukt);
			}
			else
			{
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_no_sc_card);
			}
		}
		else
			if(downloadProdukt.getFileStatus() == Product.FILESTATUS_050)
			{
				// MP3 products get the audiobook wording, every other file type the ebook wording.
				if(downloadProdukt.getFileType() == TypeFile.MP3)
					ZLAndroidApplication.Instance().ToastMessage(R.string.msg_must_be_downloaded_audiobook);
				else
					ZLAndroidApplication.Instance().ToastMessage(R.string.msg_must_be_downloaded_ebook);
			}
	}

	private void DownloadNow(final Product downloadProdukt)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(provider);
		AlertDialog.Builder adb = new AlertDialog.Builder(provider);
		// The dialog is not cancelable, so the user must pick one of the two buttons. All queuing
		// work runs in the positive button callback on the UI thread.
		adb.setMessage(R.string.dialog_not_downloaded_what_to_do).setCancelable(false).setPositiveButton("Pobierz", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if(downloadProdukt != null)
				{
					// On this offline path the element carries the torlator id and the DRM flag
					// instead of server links, so no network request is made here.
					if(ServerAPI.getInstance().isCanOnlinePreference() == false || ServerAPI.getInstance().isConnected() == false)
					{
						DownloadManager
								.getInastnce()
								.addElement(
										new DownloadElement(downloadProdukt.getName(), downloadProdukt.getId(), downloadProdukt.getFileType(), downloadProdukt
												.getTorlatorId(), downloadProdukt.isDRM(), DownloadManager.isXorRequired(downloadProdukt)));
						ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_element_start);
						ProductManager.getInstance().MoveToOrderTop(downloadProdukt.getId(), -1);
					}
					else
					{
						// can_delete is set only by a successful online add, and it gates the
						// group scan below.
						boolean can_delete = false;
						if(downloadProdukt.isDRM())
						{
							// A DRM add needs a logged-in DRM session, so the last stored login
							// and password from the synchro manager are reused to log in.
							if(DRM.getInstance().isLogged() == false)
							{
								DRM.getInstance().LogIn(ServerAPI.getInstance().getSynchroManager().getLastLogin(), ServerAPI.getInstance().getSynchroManager().getLastPass());
							}
							if(DRM.getInstance().addDRMToDownload(downloadProdukt.getId(), downloadProdukt.getTorlatorId(), downloadProdukt.getName(), false))
							{
								ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_element_start);
								ProductManager.getInstance().MoveToOrderTop(downloadProdukt.getId(), -1);
								can_delete = true;
							}
							else
							{
								ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_add_error);
							}
						}
						else
						{
							if(tryAddDownloadElements(downloadProdukt))
							{
								ProductManager.getInstance().MoveToOrderTop(downloadProdukt.getId(), -1);
								can_delete = true;
							}
							else
							{
								ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_add_error);
							}
						}
						if(can_delete)
						{
							LocalProductInfo[] local = LocalLIBManager.getInstance().getLocal();
							LocalProductInfo[] userLocal = LocalLIBManager.getInstance().getUserLocal();
							int[] drmIds = DRM.getInstance().getLocalDrmInts();
							// Rebuilds the merged local product list from the local, user-local
							// and DRM id sources before the group scan.
							Product[] merge = ProductMerger.MergeLocalSide(local, userLocal, drmIds);
							if(merge != null && merge.length > 0)
							{
								List<Product> group = new ArrayList<Product>();
								for(int i = 0; i < merge.length; i++)
								{
									// Entries are flattened one level. For entries that have
									// children, only the children are compared by group id;
									// entries without children are compared directly.
									if(merge[i].hasChildrens())
									{
										Product[] children = merge[i].getChildrenProducts();
										for(int j = 0; j < children.length; j++)
										{
											if(downloadProdukt.getGroupId() == (children[j].getGroupId()))
												group.add(children[j]);
										}
									}
									else
									{
										if(downloadProdukt.getGroupId() == (merge[i].getGroupId()))
											group.add(merge[i]);
									}
								}
								// prenum stays -1 when the preference is missing or not a number,
								// because the parse exception is swallowed. Since 0 > -1, any
								// group, even an empty one, then passes the size check.
								int prenum = -1;
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());
								try
								{
									prenum = Integer.parseInt(preferences.getString("prenumPreference", "-1"));
								}
								catch(Exception e)
								{
								}// zle wpisana liczba
								// With prenum 3, a group of 4 products passes and is sorted, while
								// a group of 3 does not.
								if(group.size() > prenum)
								{
									Product[] p_del = new Product[group.size()];
									group.toArray(p_del);
									ProduktComparator comp = new ProduktComparator(ProduktComparator.ORDER_BY_ORDER_TIME);
									Arrays.sort(p_del, comp);
									for(int i = p_del.length - prenum + 1; i < p_del.length; i++)
									{
									}
								}
							}
						}
					}
				}
			}
		}).setNegativeButton("Anuluj", null);
		AlertDialog alert = adb.create();
		alert.show();
	}

	private boolean tryAddDownloadElements(final Product downloadProdukt)
	{
		// Returns true only when at least one part was obtained and the element was queued. Every
		// failure path shows the add-error toast here.
		boolean re = false;
		if(downloadProdukt != null)
		{
			Part[] parts = ServerAPI.getInstance().getSynchroManager().GetDownloadLinks(downloadProdukt.getId(), downloadProdukt.getFileType());
			// A null link list triggers exactly one repeated request. An empty array is not
			// retried and counts as a failure.
			if(parts == null)
			{
				parts = ServerAPI.getInstance().getSynchroManager().GetDownloadLinks(downloadProdukt.getId(), downloadProdukt.getFileType());
			}
			if(parts != null && parts.length > 0)
			{
				// Unlike the offline path, this element carries the fetched parts and the product
				// URL, with no torlator id or DRM flag.
				DownloadElement de = new DownloadElement(downloadProdukt.getName(), parts, downloadProdukt.getId(), downloadProdukt.getUrl(), downloadProdukt.getFileType(), DownloadManager.isXorRequired(downloadProdukt));
				DownloadManager.getInastnce().addElement(de);
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_element_start);
				re = true;
			}
			else
			{
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_add_error);
			}
		}
		else
		{
			ZLAndroidApplication.Instance().ToastMessage(R.string.msg_downloaded_add_error);
		}
		return re;
	}
}
