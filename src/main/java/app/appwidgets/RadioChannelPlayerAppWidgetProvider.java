package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;

/**
 * The home-screen player widget: its views are drawn by RadioChannelPlayerAppWidgetsUpdaterService.
 */
public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        RadioChannelPlayerAppWidgetsUpdaterService.AppWidgetUpdateIntent.create(context, appWidgetIds).start();
    }
}
