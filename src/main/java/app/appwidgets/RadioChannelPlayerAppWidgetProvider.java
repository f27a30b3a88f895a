/*
 * Handles the widget system's update and delete callbacks. An update passes the ids to the updater
 * service, which redraws those widgets. A delete turns each removed widget's stored settings into
 * one delete operation, and CPOExecutor runs them all as one batch.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.sp.services.CPOExecutor;
import app.utils.AppWidgetsSettings;

/**
 * The home-screen player widget: its views are drawn by RadioChannelPlayerAppWidgetsUpdaterService.
 */
public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // All the ids the system asked for go to the service in a single request.
        RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetUpdateIntent.create(context, appWidgetIds).start();
    }

    /**
     * Removes the deleted widgets' settings, in CPOExecutor as the app applies its other provider
     * operations.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        final List<ContentProviderOperation> operations = new ArrayList<>();
        for(final int appWidgetId : appWidgetIds) {
            operations.add(AppWidgetsSettings.buildDeleteOperation(context, appWidgetId));
        }
        // The provider authority comes from the first operation's URI, so the whole batch goes to
        // that one provider.
        CPOExecutor.ExecutorBuilder.create(context, null, operations.get(0).getUri().getAuthority())
                .addOperationList(operations).start();
    }
}
