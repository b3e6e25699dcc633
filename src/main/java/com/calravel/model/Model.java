/*
 * Declares the app's data model: stations and their live layouts, segments, underwriting,
 * favorites, child security, registration, migration, user authorization and the optional Triton
 * service. Results marked @Nullable, such as getStation and getPrimaryStation, must be checked for
 * null. getTriton signals absence with an empty Optional instead.
 */
package com.calravel.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.annimon.stream.Optional;
import com.calravel.model.entity.StationGroup;
import com.calravel.pma.triton.Triton;
import com.calravel.pra.migration.Migration;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.api.RbmWebApi;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.Underwriting;

import java.util.List;

public interface Model {

	@NonNull
    ChildSecurity getChildSecurity();

    @NonNull
    List<Station> getStations();

	@Nullable
    Station getStation(int stationId);

	@NonNull
    FavoriteManger getFavoriteManger(Station station);

    RbmApi getRbmApi();

    RbmWebApi rbmWebApi();

    @Nullable
    Station getPrimaryStation();

    @NonNull
    StationGroup getStationGroup();

    List<Station> getLiveStations();

    @Nullable
    Station getLiveSelectedStation();

    /**
     * Both loadSegments overloads return short infos; getSegment expands one into a full Segment
     * or gives null.
     */
    @NonNull
    List<Segment.ShortInfo> loadSegments(Station station, StationLayout stationLayout);

    @Nullable
    Segment getSegment(Segment.ShortInfo shortInfo);

	@NonNull
    List<Segment.ShortInfo> loadSegments(String feedUrl);

	List<StationLayout> getLiveStationLayouts(Station station);
	Underwriting getUnderwriting(Station station, StationLayout stationLayout);
	Registration.Model registration();
	Migration.Model migration();

	boolean isUserAuthorized();

	/**
	 * Unlike isUserAuthorized, this is annotated to be called only off the main thread.
	 */
	@WorkerThread
	boolean isRbmUserAuthorized();

	boolean hasAuthenticatedContent();

    @NonNull
	Optional<Triton> getTriton();
}
