/*
 * selectStation runs the load on the io scheduler and delivers the result on the main thread.
 * There onProgramsLoaded keeps the unsorted list and publishes it sorted. selectSortMethod
 * re-sorts that kept list without loading again. The fragment observes the LiveData getters, and
 * decorateWithAlphabet turns the published list into rows with letter headers only in ALL order.
 * onCleared disposes any running load so that no callback reaches a cleared model.
 */
package com.calravel.fragments;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calravel.component.ProgramsComposer;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Station;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

/**
 * State of the on-demand screen: the programs of the selected station sorted by the stored sort
 * method, the grid/list mode, loading progress and load errors.
 */
public class OnDemandFragmentViewModel extends ViewModel {
    /**
     * The 26 letters handed to the composer as the headings for ALL order.
     */
    static final String[] ALPHABET = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    final ProgramsComposer programsComposer = new ProgramsComposer();

    private final OnDemandFragmentModel model = new OnDemandFragmentModel();
    private final MutableLiveData<Throwable> error = new MutableLiveData<>();
    private final MutableLiveData<Boolean> gridMode = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> navigation = new MutableLiveData<>(true);
    private final MutableLiveData<List<Program>> programs = new MutableLiveData<>();
    private final MutableLiveData<Boolean> progress = new MutableLiveData<>(false);

    /** Programs of the selected station as loaded, before sorting. */
    private List<Program> loadedPrograms = Collections.emptyList();
    /**
     * Held so that a later selectStation or onCleared can cancel the load. It is not cleared when
     * the load ends, and disposing a finished load has no effect.
     */
    private Disposable loading;

    public LiveData<Throwable> error() {
        return error;
    }

    public LiveData<Boolean> gridMode() {
        return gridMode;
    }

    public LiveData<Boolean> navigation() {
        return navigation;
    }

    public LiveData<List<Program>> programs() {
        return programs;
    }

    public LiveData<Boolean> progress() {
        return progress;
    }

    public boolean isGrid() {
        // A null value counts as list mode.
        return Boolean.TRUE.equals(gridMode.getValue());
    }

    public void toggleGridMode() {
        gridMode.setValue(!isGrid());
    }

    public OnDemandFragmentModel.SortMethod getSortMethod() {
        return model.getSortMethod();
    }

    public OnDemandFragmentModel.SortMethod[] getSortMethodLabels() {
        return OnDemandFragmentModel.SortMethod.values();
    }

    public void selectSortMethod(int position) {
        model.selectSortMethod(position);
        // Until a load has finished, loadedPrograms is the empty list, so choosing a sort order
        // then publishes an empty list.
        programs.setValue(getSortMethod().apply(loadedPrograms));
    }

    /**
     * Loads the station's programs; a load still running for an earlier station is dropped.
     */
    public void selectStation(Station station) {
        // Cancelling first keeps a slow response for the previous station from overwriting the
        // newer station's programs.
        dispose();
        // Only onProgramsLoaded or onLoadFailed turn this off again; a disposed load calls
        // neither.
        progress.setValue(true);
        loading = model.loadPrograms(station.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProgramsLoaded, this::onLoadFailed);
    }

    /**
     * In ALL order the programs are grouped under letter headers for the side index; the other
     * orders are shown as they are.
     */
    public List<?> decorateWithAlphabet(List<Program> programs) {
        if (getSortMethod() != OnDemandFragmentModel.SortMethod.ALL || programs == null) {
            // A null list becomes an empty one, so callers never receive null.
            return programs == null ? Collections.emptyList() : programs;
        }
        return programsComposer.aggregate(programs, Collections.<Program>emptyList(), ALPHABET, null);
    }

    private void onProgramsLoaded(List<Program> result) {
        loadedPrograms = result;
        progress.setValue(false);
        // The sort order is read when the result arrives, so a sort choice made during the load is
        // already applied.
        programs.setValue(getSortMethod().apply(result));
    }

    private void onLoadFailed(Throwable throwable) {
        progress.setValue(false);
        // LiveData keeps the error, so an observer that subscribes again receives it again.
        error.setValue(throwable);
    }

    private void dispose() {
        if (loading != null) {
            loading.dispose();
        }
    }

    @Override
    protected void onCleared() {
        dispose();
    }
}
