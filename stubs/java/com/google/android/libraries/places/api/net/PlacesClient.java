// Stand-in for com.google.android.libraries.places.api.net.PlacesClient of the Places SDK for Android, which
// can't be had here. Only the members the code calls. Tasks are those of the real play-services-tasks library.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
