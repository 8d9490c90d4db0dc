/*
 * Sends a stats request to the configured stats service and reports the typed result to an
 * OperationDataListener. The request carries the sport and team from Config, the request type's
 * constant name, an optional id and a list of values. It is posted to the stat/get path under the
 * configured service URL, and responses reach the caller through the listener built here.
 */
package com.melvoto.android.core.sal.stats;

import com.android.volley.Response;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;

import java.net.MalformedURLException;
import java.util.List;

public enum StatsDataService
{
    Instance;

    public <T extends ServiceResponse> void makeStatsServiceCall(final Class<T> respClass, StatsRequestType dataType, String dataId, List<String> values, final OperationDataListener<T> dataListener) {
        try {
            StatDataRequest reqInfo = new StatDataRequest();
            reqInfo.sport = Config.Instance.getConfigStrVal(ConfigValue.SportType);
            reqInfo.team = Config.Instance.getConfigStrVal(ConfigValue.StatsTeamName);
            reqInfo.req = dataType.toString();

            // When dataId is null, param is left unset on the request.
            if (dataId != null)
                reqInfo.param = dataId;

            reqInfo.data = values;

            Response.Listener<T> respListener = new Response.Listener<T>() {
                @Override
                public void onResponse(T response) {
                    // A parsed response with isSuccess false is reported with code 12 and the
                    // server's errorMsg; a success uses code 0 and passes the response through.
                    if (response.isSuccess) {
                        dataListener.onOperationComplete(0, "Success", response);
                    } else {
                        dataListener.onOperationComplete(12, response.errorMsg, null);
                    }
                }
            };

            String url = String.format("%s/stat/get", Config.Instance.getConfigStrVal(ConfigValue.StatSvcUrl));
            // Failures of the call itself go to the error listener that ServiceHelper builds from
            // the same dataListener.
            ServiceHelper.invokePostAPI(url, true, StatDataRequest.class, reqInfo, respClass, respListener, ServiceHelper.getErrorListener(dataListener));
        }
        catch (MalformedURLException ex) {
            // A malformed URL is only printed, and dataListener gets no callback in that case.
            ex.printStackTrace();
        }
    }
}
