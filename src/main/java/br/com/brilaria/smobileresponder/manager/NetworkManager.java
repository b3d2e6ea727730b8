/*
 * Sends requests through background tasks and drains a queue of offline requests that is kept in a
 * local database and mirrored in a static list. initialize loads that list once and starts a
 * self-rescheduling Handler task, and sendRequest and updateApkRequest call initialize lazily.
 * Each time the task finds its conditions met, it sends one queued request and reposts itself only
 * from that request's callbacks: at once after a success, or after the full delay after a failure.
 * saveOffLineRequest and removeOffLineRequest write to the database and then reload the whole list
 * from it.
 */
package br.com.brilaria.smobileresponder.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import br.com.brilaria.smobileresponder.SMobileApplication;
import br.com.brilaria.smobileresponder.database.NetworkRequestDataSource;
import br.com.brilaria.smobileresponder.database.SQLiteHelper;
import br.com.brilaria.smobileresponder.network.IRequest;
import br.com.brilaria.smobileresponder.network.IRequestHandler;
import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestUpdateApkTask;
import br.com.brilaria.smobileresponder.network.SendRequestTask;
import br.com.brilaria.smobileresponder.network.requests.AuthenticateRequest;
import br.com.brilaria.smobileresponder.network.requests.OffLineRequest;

import java.util.ArrayList;
import java.util.List;

public class NetworkManager{

	/**
	 * List order is send order: the loop takes index 0, and a failed request goes back at the end.
	 */
	private static List<OffLineRequest> pendingRequests = new ArrayList<OffLineRequest>();
	private static Boolean isInitialized = false;
	/**
	 * Delay in milliseconds between queue checks, and before the next try after a failure.
	 */
	private static long updateFrequency = 30000; // 30 seconds

	/**
	 * Created during class initialization, so it binds to the Looper of the thread that first
	 * loads this class, and that thread must have one.
	 */
	private static Handler updateHandler = new Handler();
	private static Runnable updateTask = new Runnable()
	{
		public void run()
		{
			// If any condition fails, nothing is removed and the check simply runs again after the
			// delay.
			if(ApplicationManager.IsSignedIn() && CredentialsManager.isLogged() && isNetworkOnline() && pendingRequests != null && pendingRequests.size() != 0)
			{
				// This removes the request only from the in-memory list; its database row stays
				// until removeOffLineRequest deletes it.
				final OffLineRequest request = pendingRequests.remove(0);
				request.setHandler(new IRequestHandler() {
					@Override
					public void onError() {
						pendingRequests.add(request);
						updateHandler.postDelayed(updateTask, updateFrequency);
					}

					@Override
					public void onSuccess() {
						updateHandler.post(updateTask);
					}
				});

				sendRequest(request);
			}
			else
			{
				updateHandler.postDelayed(updateTask, updateFrequency);
			}
		}
	};

	private NetworkManager() {}

	public static void initialize()
	{
		if(isInitialized)
			return;

		isInitialized = true;

		NetworkRequestDataSource ds = SQLiteHelper.getInstance().getDataSource(NetworkRequestDataSource.class);
		// Replaces the list with the stored requests; the guard above means this load happens once
		// per process.
		pendingRequests = ds.getRequests();

		updateHandler.postDelayed(updateTask, updateFrequency);
	}

	public static boolean isNetworkOnline() {
		boolean status = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) SMobileApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A missing or unconnected active network gives false, and so does any exception
			// caught below.
			if (netInfo != null && netInfo.isConnected())
				status = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return status;
	}

	public static void saveOffLineRequest(JsonRequestBase request)
	{
		NetworkRequestDataSource ds = SQLiteHelper.getInstance().getDataSource(NetworkRequestDataSource.class);
		ds.addRequest(request);
		pendingRequests = ds.getRequests();
	}

	public static void removeOffLineRequest(OffLineRequest request)
	{
		NetworkRequestDataSource ds = SQLiteHelper.getInstance().getDataSource(NetworkRequestDataSource.class);
		ds.deleteRequest(request);
		pendingRequests = ds.getRequests();
	}

	public static void sendRequest(IRequest request)
	{
		if(!isInitialized)
			initialize();

		if(request.getRequireAuthentication() && !ApplicationManager.IsSignedIn())
			request = new AuthenticateRequest(request);

		new SendRequestTask(request).execute();
	}

	public static void updateApkRequest( IRequest request){
		if(!isInitialized)
			initialize();

		new RequestUpdateApkTask(request).execute();

	}
}
