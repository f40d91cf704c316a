/*
 * Lists the stories of one catalogue page and lets the user open or cache each one. The page
 * number given to newInstance picks a bundled XML resource, which loadStories parses into list
 * during onCreateView. MyAdapter renders that list, and a tapped row hands its Story to
 * PlayActivity. A row's download icon calls download, whose worker thread reports progress through
 * handler. MyHandlerCallback then drives the shared progressDialog and refreshes the adapter, so
 * cached rows hide their icon.
 */
package org.vv.children.sleeping.story;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.vv.business.DialogUtils;
import org.vv.business.DownloadService;
import org.vv.business.NetworkDetector;
import org.vv.vo.Story;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CatelogFragment extends Fragment{
	private static final String TAG = CatelogFragment.class.getSimpleName();
	
	/**
	 * Message codes handled by MyHandlerCallback; they come out as 0x1000, 0x1001, 0x1004, 0x1005,
	 * 0x1006 and 0x2500, so each switch case is distinct.
	 */
	private static final int MSG_LOADING = 0x1000;
	private static final int MSG_LOADED = MSG_LOADING + 1;
	private static final int MSG_ERROR = 0x2500;
	private static final int MSG_DOWNLOAD_START = 0x1004;
	private static final int MSG_DOWNLOAD_STEP = MSG_DOWNLOAD_START + 1;
	private static final int MSG_DOWNLOAD_COMPLETE = MSG_DOWNLOAD_START + 2;
	
	ListView lvCatelog;
	
	MyAdapter adapter;
	
	/**
	 * Filled by loadStories and read by MyAdapter by position; nothing else in this class changes
	 * it.
	 */
	List<Story> list = new ArrayList<Story>();
	int page;
	private Typeface mFace;
	ProgressDialog progressDialog;
	/**
	 * Built with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * the fragment, and messages posted from the download thread are handled there.
	 */
	Handler handler = new Handler(new MyHandlerCallback());
	
	/**
	 * Stores page in the arguments bundle so it survives fragment re-creation; onCreate reads it
	 * back.
	 */
	public static CatelogFragment newInstance(int page) {
        CatelogFragment pageFragment = new CatelogFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        pageFragment.setArguments(args);
        return pageFragment;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("page");
        // Loaded once per fragment and applied to the two text views of each newly inflated row.
        mFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/hksnt.ttf");
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_catelog, container, false);
    	lvCatelog = view.findViewById(R.id.lv_catelog);
    	lvCatelog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the item through the adapter, so the Story is the one at position in list;
				// putting it in an Intent extra requires Story to be Serializable or Parcelable.
				Story story = (Story) parent.getAdapter().getItem(position);
				Intent intent = new Intent(getActivity(), PlayActivity.class);
	            intent.putExtra("story", story);
	            startActivity(intent);
	            // Called after startActivity so the left-slide animation pair applies to that
	            // transition.
	            getActivity().overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
    	});
    	// Runs after lvCatelog is assigned, because loadStories sets the adapter on it; loadStories
    	// parses on the main thread.
    	loadStories();
    	return view;
    }
    
    /**
     * Shows a horizontal progress dialog, then fetches mp3Url on a new thread into the app's files
     * directory as fileName plus .mp3, the same name getView checks. Dialog updates go through
     * handler because the worker thread posts messages instead of touching views.
     */
    public void download(String mp3Url, String fileName){
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("提示信息");
		progressDialog.setMessage("发送下载请求...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(() -> {
			
			DownloadService downloadService = new DownloadService();
			Message message = handler.obtainMessage();
			message.what = MSG_DOWNLOAD_START;
			message.obj = "缓存故事语音";
			handler.sendMessage(message);
			// Each progress callback posts its percentage as arg1; at 100 a completion message
			// follows the step message, so the dialog reaches full before it is dismissed and the
			// list rebinds.
			downloadService.downloadFileByRandomAccess(mp3Url, getContext().getFilesDir(), fileName+".mp3", new DownloadService.DownloadProcessCallBack(){
				@Override
				public void updateProcess(int process, long duration) {
					Message message = handler.obtainMessage();
					message.what = MSG_DOWNLOAD_STEP;
					message.arg1 = process;
					handler.sendMessage(message);
					if(process==100){
						handler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
					}
				}

				@Override
				public void error() {
					handler.sendEmptyMessage(MSG_ERROR);
				}
				
			});
			
		}
		).start();
	}
	
	/**
	 * Parses org/vv/data/<page>.xml from the class path, for example page 3 reads
	 * org/vv/data/3.xml, appends a Story built from the name, txt, mp3 and tip attributes of each
	 * element, then attaches a new adapter.
	 */
	private void loadStories(){
		Document document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        NodeList infoList;
        try {
        	System.out.println("==================>>>>>>>>>>>>"+page);
            builder = factory.newDocumentBuilder();
            document = builder.parse(getClass().getClassLoader().getResourceAsStream("org/vv/data/"+page+".xml"));
        } catch (SAXException e1) {
        	e1.printStackTrace();
        } catch (IOException e1) {
        	e1.printStackTrace();
        } catch (ParserConfigurationException e) {
        	e.printStackTrace();
        }
        
        // every <s> element describes one story
        infoList = document.getDocumentElement().getElementsByTagName("s");
        
		for (int j = 0; j < infoList.getLength(); j++) {
            Element storyElement = (Element) infoList.item(j);
            String name = storyElement.getAttribute("name");
            String txt = storyElement.getAttribute("txt");
            String mp3 = storyElement.getAttribute("mp3");
            String tip = storyElement.getAttribute("tip");
            list.add(new Story(name, txt, mp3, tip));
        }

        adapter = new MyAdapter(getActivity());
        lvCatelog.setAdapter(adapter);
	}
	
	/**
	 * Row adapter over the outer list; item ids are simply positions.
	 */
	class MyAdapter extends BaseAdapter{

		LayoutInflater inflater;
		public MyAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			final Story story = list.get(position);
			ViewHolder holder;
			// Inflates and caches the row views only for a fresh row; recycled rows reuse the
			// holder and keep their typeface.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.catelog_list_item, null, false);
				holder.tvName = convertView.findViewById(R.id.tv_name);
				holder.tvTip = convertView.findViewById(R.id.tv_tip);
				holder.tvName.setTypeface(mFace);
				holder.tvTip.setTypeface(mFace);
				holder.ivDownload = convertView.findViewById(R.id.iv_download);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvName.setText(story.getName());
			holder.tvTip.setText(story.getTip());
			// A row counts as cached when <txtName>.mp3 exists in the files directory, matching
			// the name download writes.
			File mp3File = new File(getContext().getFilesDir(), story.getTxtName()+".mp3");
			if(mp3File.exists()){
				holder.ivDownload.setVisibility(View.GONE);
			}else{
				holder.ivDownload.setVisibility(View.VISIBLE);
				// The listener is set on each bind, so a recycled row's icon captures the current
				// story rather than the one it last showed.
				holder.ivDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a network no download is attempted; a dialog offers the network
						// settings instead.
						if(NetworkDetector.detect(getActivity())){
							download(Commons.URLROOT+story.getMp3(), story.getTxtName());
						}else{
							DialogUtils.showOnlineDialog(getActivity(), "提示",  "网络状态不佳，只能使用部分离线数据，是否现在设置网络？");
						}
					}
				});
			}
			return convertView;
		}
		
	}
	
	static class ViewHolder{
		TextView tvName;
		TextView tvTip;
		ImageView ivDownload;
	}
	
	/**
	 * The download cases use progressDialog without a null check; download creates it before
	 * starting the thread that sends those messages.
	 */
	class MyHandlerCallback implements Handler.Callback{

		@Override
		public boolean handleMessage(Message message) {
			switch(message.what){
				case MSG_LOADING:
					adapter.notifyDataSetChanged();
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					break;
				case MSG_LOADED:
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					adapter.notifyDataSetChanged();
					break;
				case MSG_ERROR:
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// The list's context still holds after the pager has destroyed this page.
					Toast.makeText(lvCatelog.getContext(), R.string.error0, Toast.LENGTH_SHORT).show();
					break;
				case MSG_DOWNLOAD_START:
					// START carries its text in obj, STEP its percentage in arg1.
					progressDialog.setMessage((String) message.obj);
					break;
				case MSG_DOWNLOAD_STEP:
					progressDialog.setProgress(message.arg1);
					break;
				case MSG_DOWNLOAD_COMPLETE:
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// Rebinding after the file is written makes getView find it and hide that
					// row's icon.
					adapter.notifyDataSetChanged();
					break;
			}
			return true;
		}
		
	}
}
