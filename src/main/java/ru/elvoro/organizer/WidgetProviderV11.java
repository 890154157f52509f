/*
 * Empty widget provider; all behaviour comes from AbstractWidgetProviderV11 unchanged.
 */
package ru.elvoro.organizer;

import widget.AbstractWidgetProviderV11;

public class WidgetProviderV11 extends AbstractWidgetProviderV11
{
}
