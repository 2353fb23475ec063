package com.valvonex.sdk.util;

import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;

import java.util.List;

/**
 * This class is used to fire URL based tracking events.
 */
public class TrackingEventUtil
{
	/**
	 * Fires a GET request to each URL in the list.
	 * 
	 * @param urlList  The URL list to fire
	 */
	public static void fireTrackingEvent(List<String> urlList)
	{
		// A null list is a no-op. An empty list fires nothing.
		if(urlList == null)
			return;
		for(String url : urlList)
		{
			final HttpTask httpTask = new HttpTask(url, HttpTask.RequestMethod.GET, null, null);
			httpTask.withListener(new TaskListener()
			{
				@Override
				public void onTaskResult(TaskResult taskResult)
				{
					// Each task destroys itself once its result arrives, whether it succeeded or
					// failed.
					httpTask.destroy();
				}
			});
			httpTask.run();
		}
	}
}
