/*
 * Feeds a list view with file-transfer records, one row per message, each showing a thumbnail or
 * icon, the file name, the formatted size and a status text chosen from the message status code
 * and the send/receive flag. The constructor keeps the caller's list by reference and records
 * every message id in a set. addMessages uses that set to put only unseen messages at the top,
 * which keeps the list newest-first and free of duplicate ids. addMessages does not call
 * notifyDataSetChanged, so the caller must do so before the list redraws. getView reuses rows
 * through a holder kept in the row's tag and also puts the holder on the clickable container, so
 * the shared click listener can reach the bound message.
 */
package com.tencent.qlink.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.widget.AsyncImageView;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class QlinkTransferFilesAdapter extends BaseAdapter {

    private static String TAG = "QlinkTransferFilesAdapter";

    /**
     * The list passed to the constructor, used directly, so messages added here also appear in the
     * caller's list; index 0 holds the newest added message.
     */
    private List<QlinkMessage> messages;

    public List<QlinkMessage> getMessages() {
        return messages;
    }

    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    private QlinkTransferActivity activity;

    /**
     * Picks the sending or the receiving wording for status codes that have both.
     */
    private boolean isSend = false;

    /**
     * Ids of the messages in the list, updated together with it, so duplicate checks cost a set
     * lookup instead of a list scan.
     */
    private HashSet<Long> msgIds;

    public QlinkTransferFilesAdapter(QlinkTransferActivity activity, boolean isSend, List<QlinkMessage> messages, View.OnClickListener clickListener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.messages = messages;
        this.clickListener = clickListener;
        this.isSend = isSend;
        // A null list is only logged as a warning here and leaves the id set empty.
        if (messages != null){
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL,"UI_LOG: QlinkTransferFilesAdapter<init>: size:"+ messages.size());
        }else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL,"UI_LOG: QlinkTransferFilesAdapter<init>: mData=null");
        }
        msgIds=new HashSet<Long>();
        if (messages!=null){
            for(QlinkMessage m:messages){
                msgIds.add(m.getMsgId());
            }
        }
    }

    /**
     * Each accepted message goes to index 0, so the batch order is reversed on top: adding [a, b]
     * to [x] gives [b, a, x]. Because the id set grows as the loop runs, a second message with the
     * same id in one batch is skipped too.
     */
    public void addMessages(ArrayList<QlinkMessage> messages) {
        for (QlinkMessage msg: messages) {
            if(isExisting(msg)){
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL,"UI_LOG: AddMsg. is exsited msg:"+(msg!=null?""+msg.getMsgId():"-1"));
                continue;
            }
            this.messages.add(0, msg);
            msgIds.add(msg.getMsgId());
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL,"UI_LOG: AddMsg. size"+messages.size()+" allsize:"+this.messages.size());
    }

    private boolean isExisting(QlinkMessage sourceMsg){
        // A null message counts as existing, so it is never added.
        if(sourceMsg==null)return true;
        return msgIds.contains(sourceMsg.getMsgId());
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the message id, so ids shift after messages are
        // prepended.
        return position;
    }

    /**
     * Caches a row's child views and the message currently bound to it, so recycled rows skip
     * findViewById.
     */
    public static class ItemViewHolder {
        public RelativeLayout container;
        public AsyncImageView thumbnail;
        public TextView nameText;
        public TextView sizeText;
        public TextView statusText;
        public QlinkMessage message;
        public ImageView icon;
        public ProgressBar progressBar;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The entry is read before the null check; a null entry makes this method return no view.
        QlinkMessage item = messages.get(position);
        View view = convertView;
        ItemViewHolder holder = null;
        if (item == null) {
            return null;
        }
        try{
        // Only a freshly inflated row gets a new holder and the click listener; a recycled row
        // brings its holder back from its tag.
        if (view == null) {
            holder = new ItemViewHolder();
            view = inflater.inflate(R.layout.qlink_transfer_item_files, parent, false);
            view.setTag(holder);

            holder.thumbnail = (AsyncImageView)view.findViewById(R.id.qlink_transfer_files_icon_thumbnail);
            holder.icon = (ImageView)view.findViewById(R.id.qlink_transfer_image_progress_background);
            holder.statusText = (TextView)view.findViewById(R.id.qlink_transfer_files_status);
            holder.nameText = (TextView)view.findViewById(R.id.qlink_transfer_files_name);
            holder.sizeText = (TextView)view.findViewById(R.id.qlink_transfer_files_size);
            holder.progressBar = (ProgressBar)view.findViewById(R.id.qlink_transfer_image_progress_bar);
            holder.container = (RelativeLayout) view.findViewById(R.id.qlink_transfer_files_relative_layout);
            holder.container.setOnClickListener(clickListener);
        } else {
            holder = (ItemViewHolder)view.getTag();
        }
        // Rebound on every call because a recycled row may have shown another message; the holder
        // on the container's tag lets the click listener read holder.message.
        holder.message = item;
        holder.container.setTag(holder);

            QlinkMessage.NBFileSendInfo fileInfo = item.getFileSendInfo();
            if(fileInfo != null){
                // Types 0 and 2 prefer an existing thumbnail file, type 5 builds a media thumbnail
                // from the file itself, and any other type gets a generic icon from the file name.
                int fileType = FileManagerUtil.getFileType(fileInfo.getFileName());
                if(fileType == 0){
                    // For type 0 the stored thumbnail loads asynchronously over a default icon;
                    // without it an image thumbnail is made from the file path, or from the file
                    // name when the path is null or empty.
                    if(FileUtils.fileExists(fileInfo.getThumbPath())){
                        holder.thumbnail.setDefaultImage(R.drawable.singlechat_unknow_file_icon);
                        holder.thumbnail.setAsyncImage(fileInfo.getThumbPath());
                    }else if(fileInfo.getFilePath() != null && fileInfo.getFilePath().length()>0){
                        setThumbnail(holder.thumbnail, fileInfo.getFilePath(), fileType);
                    }else{
                        setThumbnail(holder.thumbnail, fileInfo.getFileName(), fileType);
                    }
                }else if(fileType == 5){
                    // Without a local file there is nothing to take a media thumbnail from, so the
                    // name-based icon is used.
                    if(FileUtils.fileExists(fileInfo.getFilePath()))
                        FileManagerUtil.setMediaThumbnail(holder.thumbnail, fileInfo.getFilePath(), fileType);
                    else
                        FileManagerUtil.setFileIcon(holder.thumbnail, fileInfo.getFileName());

                }else if(fileType == 2){
                    if(FileUtils.fileExists(fileInfo.getThumbPath())){
                        holder.thumbnail.setDefaultImage(R.drawable.singlechat_APK_file_icon);
                        holder.thumbnail.setAsyncImage(fileInfo.getThumbPath());
                    }else
                        FileManagerUtil.setFileIcon(holder.thumbnail, fileInfo.getFileName());
                }else{
                    FileManagerUtil.setFileIcon(holder.thumbnail, fileInfo.getFileName());
                }
                holder.nameText.setText(fileInfo.getFileName());
                holder.sizeText.setText( QlinkUtil.formatFileSize(fileInfo.getFileSize()));
                // status text by message status code; a code with no text clears the row's old one
                holder.statusText.setText("");
                switch(item.getStatus()) {
                    case 101:
                        holder.statusText.setText(R.string.strSendFaild);
                        break;
                    case 103:
                        if(isSend){
                            holder.statusText.setText(R.string.strSending);
                        }else
                            holder.statusText.setText(R.string.strWaitingToReceive);
                        break;
                    case 104:
                        if(isSend){
                            holder.statusText.setText(R.string.strSendFaild);
                        }else
                            holder.statusText.setText(R.string.strReceiveFaild);
                        break;
                    case 105:
                        // Only the sending side shows "99.9%". On the receiving side the status
                        // text stays empty.
                        if(isSend) holder.statusText.setText("99.9%");

                        break;
                    case 111:
                    case 112:
                        // Progress is shown as a bare number plus a percent sign, for example 42
                        // shows "42%".
                        int percent = item.getProgress();
                        holder.statusText.setText(percent+"%");
                        break;
                    case 116:
                    case 123:
                        holder.statusText.setText(R.string.qlink_status_cancelled);
                        break;
                    case 122:
                        if(isSend) holder.statusText.setText(R.string.qlink_status_sent); else holder.statusText.setText(R.string.qlink_status_received);
                        break;
                    default:
                        break;
                }
        }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Type 5 goes to the media thumbnail helper; every other type is treated as an image
     * thumbnail.
     */
    public void setThumbnail(AsyncImageView thumbnail,String path,int fileType){
            if(fileType == 5)
                FileManagerUtil.setMediaThumbnail(thumbnail, path, 5);
            else
                FileManagerUtil.setImageThumbnail(thumbnail, path, true);
    }
}
