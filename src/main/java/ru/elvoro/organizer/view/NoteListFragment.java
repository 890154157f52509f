/*
 * A list fragment that serves as its own loader callbacks for note lists. Each callback only logs,
 * onCreateLoader returns null, and onLoadFinished delegates to the public handleLoadFinished, so
 * that step can also be invoked directly.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.List;

import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.model.Note;

public class NoteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Note>>   {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<List<Note>> onCreateLoader(int id, Bundle args) {
        Logger.log("NoteListFragment.onCreateLoader");
        // Returns no loader for any id or args.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<Note>> loader, List<Note> data) {
        handleLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<Note>> loader) {
        Logger.log("NoteListFragment.onLoaderReset");
    }

    /**
     * Receives the loader and the loaded notes, but only logs.
     */
    public void handleLoadFinished(Loader<List<Note>> loader, List<Note> data) {
        Logger.log("NoteListFragment.onLoadFinished");
    }
}
