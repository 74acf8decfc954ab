// Stand-in for the push-notification service's Application base class: it registers with no
// push service and only lets AndromoApplication extend it.
package com.dortario.jalakkebo;

import android.app.Application;

public class AirBopApplication extends Application
{
}
