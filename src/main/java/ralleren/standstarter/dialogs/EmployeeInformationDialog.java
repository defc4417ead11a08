/*
 * Shows a read-only summary of the logged-in employee: name, stand, and how long they have been
 * logged in. Once the view exists, initializeUXVariables fills all three text views a single time
 * from Common.employee and Common.getCurrentDateTime. The elapsed time is therefore a snapshot and
 * does not tick while the dialog is open. Common.employee and its login date must be set before
 * the dialog is shown, or the fill step throws. The dialog sends no network requests.
 */
package ralleren.standstarter.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.Common;

import java.util.Date;

public class EmployeeInformationDialog extends DialogFragment {

    public static String TAG = "RequestVehiclesDialog";

    //global view variables
    TextView tv_name, tv_stand, tv_time_since_logged_in;

    public EmployeeInformationDialog() {
    }

    /*
     * @param args
     * @return A new instance of fragment EmployeeInformationDialog.
     */
    public static EmployeeInformationDialog newInstance(Bundle args) {
        EmployeeInformationDialog dialog = new EmployeeInformationDialog();
        if(args != null) {
            dialog.setArguments(args);
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The layout must contain tv_name, tv_stand and tv_time_since_logged_in for the setup
        // below to work.
        view = inflater.inflate(R.layout.dialog_employee_informaiton, container, false);
        //returning dimensions of current device
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        initializeUXVariables(view);
    }


    private void initializeUXVariables(View view) {

        tv_name = view.findViewById(R.id.tv_name);
        tv_stand = view.findViewById(R.id.tv_stand);
        tv_time_since_logged_in = view.findViewById(R.id.tv_time_since_logged_in);


        //setting employee information
        tv_name.setText(Common.employee.getEmployeeName());
        tv_stand.setText(Common.employee.getStandName());

        //time since logged in -- difference between current time and logged in time
        Date dateLoggedIn = Common.employee.getLoggedInSince();
        Date dateTimeCurrent = Common.getCurrentDateTime();


        //split the millisecond difference into hours, minutes and seconds
        long timeDifference = dateTimeCurrent.getTime() - dateLoggedIn.getTime();
        long hours = timeDifference / (1000 * 60 * 60); //1000 ms in 1 sec, 60 sec in a min, and 60 min in an hour
        timeDifference %= (1000 * 60 * 60);
        long mins = timeDifference / (1000 * 60);
        timeDifference %= (1000 * 60);
        long seconds = timeDifference / (1000);

        // Parts are joined without zero padding, hours are not wrapped at 24, and a login time
        // later than the current clock makes the parts negative.
        String difference = hours + ":" + mins + ":" + seconds;
        tv_time_since_logged_in.setText(difference);
    }
}
