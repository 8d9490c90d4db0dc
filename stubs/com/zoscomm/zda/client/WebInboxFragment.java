/*
 * Stand-in for ZDA's WebInboxFragment (zoscomm location/messaging SDK). Not the maker's code: an
 * android.app.Fragment that shows the inbox kept by ZDAEventService as a plain list of subjects
 * (unread ones marked with "* "), or one message (subject and body) in a TextView. A tap on a row
 * opens that message. initialize authenticates with the given key and password; without that, or
 * for an unknown message, the failure text shows and the listener hears inboxFailedToLoad.
 */
package com.zoscomm.zda.client;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zoscomm.zda.client.api.ZDAClassFactory;
import com.zoscomm.zda.client.api.ZDAEventService;

import java.util.ArrayList;
import java.util.List;

public class WebInboxFragment extends Fragment
{
    private WebInboxEventListener mListener;
    private String mLoadingMessage;
    private String mFailureMessage;
    private boolean mAuthenticated;
    private String mShownGuid;
    private boolean mShowInbox;
    private boolean mFailed;
    private List<ZDAEventService.InboxMessage> mShownMessages = new ArrayList<ZDAEventService.InboxMessage>();
    private TextView mTextView;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mTextView = new TextView(getActivity());
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId)
            {
                displayMessage(mShownMessages.get(pPosition).guid);
            }
        });
        layout.addView(mTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        render();
        return layout;
    }

    public void initialize(String pApiKey, String pPassword, String pLoadingMessage, String pFailureMessage, WebInboxEventListener pListener)
    {
        mListener = pListener;
        mLoadingMessage = pLoadingMessage;
        mFailureMessage = pFailureMessage;
        mAuthenticated = service().authenticate(pApiKey, pPassword) != null;
        mFailed = false;
        mShowInbox = false;
        mShownGuid = null;
        render();
    }

    public void displayInbox()
    {
        mShowInbox = true;
        mShownGuid = null;
        mFailed = !mAuthenticated;
        render();
        report();
    }

    public void displayMessage(String pGuid)
    {
        mShowInbox = false;
        mShownGuid = pGuid;
        mFailed = !mAuthenticated || find(pGuid) == null;
        if (!mFailed)
        {
            find(pGuid).read = true;
        }
        render();
        report();
    }

    private void report()
    {
        if (mListener == null)
        {
            return;
        }
        if (mFailed)
        {
            mListener.inboxFailedToLoad();
        }
        else
        {
            mListener.inboxLoaded();
            mListener.messageCountsUpdated(service().getMessages().size(), service().getUnreadCount());
        }
    }

    private void render()
    {
        if (mTextView == null)
        {
            return;
        }
        List<String> rows = new ArrayList<String>();
        mShownMessages = new ArrayList<ZDAEventService.InboxMessage>();
        if (mFailed)
        {
            mTextView.setText(mFailureMessage);
        }
        else if (mShowInbox)
        {
            mShownMessages = service().getMessages();
            for (ZDAEventService.InboxMessage message : mShownMessages)
            {
                rows.add((message.read ? "" : "* ") + message.subject);
            }
            mTextView.setText(null);
        }
        else if (mShownGuid != null)
        {
            ZDAEventService.InboxMessage message = find(mShownGuid);
            mTextView.setText(message.subject + "\n\n" + (message.body == null ? "" : message.body));
        }
        else
        {
            mTextView.setText(mLoadingMessage);
        }
        mTextView.setVisibility(mTextView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    private ZDAEventService.InboxMessage find(String pGuid)
    {
        for (ZDAEventService.InboxMessage message : service().getMessages())
        {
            if (message.guid.equals(pGuid))
            {
                return message;
            }
        }
        return null;
    }

    private ZDAEventService service()
    {
        return ZDAClassFactory.getEventService(getActivity());
    }
}
