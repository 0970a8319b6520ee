/*
 * Shows friends as a two-level expandable list, in which each top-level entry is a group and the
 * entries in its Childs list are that group's children. The list comes in through setAgents and is
 * built only while the fragment is resumed; onResume builds it from whatever was stored earlier.
 * Only one group stays expanded at a time. A Facebook share button is set up alongside the list,
 * and its results come back through onActivityResult.
 */
package com.bellera.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.bellera.adapters.AgentsNetAdapter;
import com.bellera.buyer.R;
import com.bellera.client.Client;
import com.bellera.utils.Logger;
import com.bellera.websocket.response.models.FriendsResponseModel;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import java.util.List;

public class MyFriendsFragment extends Fragment {

    private static final String TAG = MyFriendsFragment.class.getSimpleName();
    private List<FriendsResponseModel> mFriends;
    private ExpandableListView mExpandLsAgents;
    private AgentsNetAdapter mAgentsNetAdapter;
    private Client mClient;
    private CallbackManager mFbCallbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_friends_fragment, null);
        if (view != null) {
            // A new Client is created each time the view is built.
            mClient = new Client(getActivity());
            mExpandLsAgents = (ExpandableListView) view.findViewById(R.id.expandLsAgents);
            mAgentsNetAdapter = new AgentsNetAdapter(getActivity());
            mExpandLsAgents.setAdapter(mAgentsNetAdapter);

            // Any exception while setting up sharing is printed and skipped, so the friends list
            // still works.
            try {
                ShareButton shareButton = (ShareButton) view.findViewById(R.id.btnFriendsShareFb);
                mFbCallbackManager = CallbackManager.Factory.create();
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(getString(R.string.fb_friends_title))
                        .setContentDescription(getString(R.string.fb_balance_description))
                        .setContentUrl(Uri.parse(getString(R.string.quarter_back_link_live))).build();
                shareButton.setShareContent(content);
                shareButton.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Logger.e(TAG, "FacebookCallback", "onSuccess PostId = " + result.getPostId());
                    }

                    @Override
                    public void onCancel() {
                        Logger.e(TAG, "FacebookCallback", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.e(TAG, "FacebookCallback", "onError e = " + e);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setFriends();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on so that the share dialog's outcome reaches the logging
        // callback.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void setAgents(List<FriendsResponseModel> friends) {
        // Friends set before the fragment resumes are kept and then shown by onResume.
        mFriends = friends;
        setFriends();
    }

    public void setFriends() {
        if (isResumed() && mFriends != null) {
            // Clearing before rebuilding stops repeated calls from adding the same groups again.
            mAgentsNetAdapter.clear();
            for (FriendsResponseModel first : mFriends) {
                // addGroup returns the new group's index, and addChild needs that index to attach
                // the children to the right group.
                int i = mAgentsNetAdapter.addGroup(first);
                // Childs must not be null, because size() is called on it; an empty list adds a
                // group with no children.
                if (first.Childs.size() != 0) {
                    for (FriendsResponseModel second : first.Childs) {
                        mAgentsNetAdapter.addChild(i, second);
                    }
                }
            }
            // Notifies the adapter so the list redraws with the rebuilt groups.
            mAgentsNetAdapter.notifyDataSetChanged();
            // A new listener is set on each rebuild and replaces the earlier one. With three
            // groups, expanding group 1 collapses groups 0 and 2.
            mExpandLsAgents.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    for (int i = 0; i < mAgentsNetAdapter.getGroupCount(); i++) {
                        if (groupPosition != i) {
                            mExpandLsAgents.collapseGroup(i);
                        }
                    }
                }
            });
        }
    }
}
