package ru.elvoro.organizer;

import ru.elvoro.organizer.homescreenwidget.WidgetProvider8;

public class Widget4x3 extends WidgetProvider8
{

}
