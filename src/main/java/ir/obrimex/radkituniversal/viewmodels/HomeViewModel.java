package ir.obrimex.radkituniversal.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ir.obrimex.radkituniversal.data.HomeRootRepository;
import ir.obrimex.radkituniversal.model.HomeRoot;
import ir.obrimex.radkituniversal.model.Room;
import ir.obrimex.radkituniversal.model.appliances.Appliance;

/**
 * HomeFragment's state: the selected room index (0 at first) and the room and appliance edits,
 * each made on the repository's home and saved through it. init must be called before use.
 */
public class HomeViewModel extends ViewModel {
    private HomeRootRepository mRepository;
    private final MutableLiveData<Integer> mSelectedRoomIndex = new MutableLiveData<>(0);

    public void init(HomeRootRepository repository) {
        mRepository = repository;
    }

    public LiveData<Integer> getSelectedRoomIndex() {
        return mSelectedRoomIndex;
    }

    public void setSelectedRoomIndex(int index) {
        mSelectedRoomIndex.setValue(index);
    }

    public void addRoom(Room room) {
        HomeRoot home = mRepository.getHomeRoot().getValue();
        home.addRoom(room);
        mRepository.updateHomeRoot(home);
    }

    public void removeRoom(int index) {
        HomeRoot home = mRepository.getHomeRoot().getValue();
        home.removeRoom(index);
        mRepository.updateHomeRoot(home);
    }

    public void addAppliance(int roomIndex, Appliance appliance) {
        HomeRoot home = mRepository.getHomeRoot().getValue();
        home.getRoom(roomIndex).addAppliance(appliance);
        mRepository.updateHomeRoot(home);
    }
}
