/*
 * Separate provider class; it inherits everything from AbstractWidgetProviderV11.
 */
package ru.elvoro.organizer;

import widget.AbstractWidgetProviderV11;

public class WidgetProviderV11_4x4 extends AbstractWidgetProviderV11
{
}
