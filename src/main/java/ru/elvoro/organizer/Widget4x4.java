package ru.elvoro.organizer;

import ru.elvoro.organizer.homescreenwidget.WidgetProvider8;

public class Widget4x4 extends WidgetProvider8
{

}
