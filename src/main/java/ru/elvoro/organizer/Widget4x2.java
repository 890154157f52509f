package ru.elvoro.organizer;

import ru.elvoro.organizer.homescreenwidget.WidgetProvider8;

public class Widget4x2 extends WidgetProvider8
{

}
