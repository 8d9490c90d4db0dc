/*
 * Stand-in for the Facebook SDK's GraphRequestAsyncTask: runs Graph requests off the main thread
 * and hands each answer to its request's callback on the main thread. Not the maker's code.
 */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>>
{
    private final List<GraphRequest> mRequests;

    public GraphRequestAsyncTask(GraphRequest... pRequests)
    {
        mRequests = Arrays.asList(pRequests);
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... pParams)
    {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest request : mRequests)
        {
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> pResponses)
    {
        for (int i = 0; i < pResponses.size(); i++)
        {
            mRequests.get(i).deliver(pResponses.get(i));
        }
    }
}
