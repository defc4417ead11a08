/*
 * Shows a chat-style list that mixes three message kinds, each drawn with its own row layout.
 * getItemViewType maps each item's class to one of three view-type codes. onCreateViewHolder
 * inflates the matching layout and wraps it in the matching holder. onBindViewHolder uses the
 * holder's type to pick the configure method that casts the item and fills the type, text and time
 * fields. The item list is the caller's list, held by reference, so what is shown follows that
 * list after the usual notify calls.
 */
package ralleren.standstarter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.models.BroadcastMessage;
import ralleren.standstarter.models.DispatcherMessage;
import ralleren.standstarter.models.StandStarterMessage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * View-type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder. They
     * must stay distinct and must not equal -1, which getItemViewType returns for an item of none
     * of the three classes.
     */
    private final int DISPATCHER = 0, DRIVER = 1, BROADCAST = 2;

    /**
     * Mixed list of message objects; the class of each entry, not its position, decides its row
     * layout.
     */
    private List<Object> items;

    public MessageAdapter(List<Object> items, Context context) {
        this.items = items;
        this.context = context;
    }


    /**
     * Caches the three text views and the row container of a dispatcher row, so binding a recycled
     * row does not repeat the findViewById lookups.
     */
    public class ViewHolder_Dispatcher extends RecyclerView.ViewHolder {

        public TextView getMsgType_dispatcher() {
            return msgType_dispatcher;
        }

        public TextView getTime_dispatcher() {
            return time_dispatcher;
        }

        public TextView msgType_dispatcher;
        public TextView msgText_dispatcher;
        public TextView time_dispatcher;
        public RelativeLayout message_row;
        public ViewHolder_Dispatcher(View itemView) {
            super(itemView);
            msgType_dispatcher = (TextView) itemView.findViewById(R.id.type);
            msgText_dispatcher = (TextView) itemView.findViewById(R.id.message);
            time_dispatcher = (TextView) itemView.findViewById(R.id.dateTime);
            message_row = (RelativeLayout) itemView.findViewById(R.id.message_row);

        }

        public TextView getMsgText_dispatcher() {
            return msgText_dispatcher;
        }
    }

    /**
     * Holds the views of a driver row, whose layout uses its own IDs (type1, message1, dateTime1)
     * rather than the IDs the other two holders look up.
     */
    public class ViewHolder_Driver extends RecyclerView.ViewHolder {

        public TextView getMsgType_driver() {
            return msgType_driver;
        }

        public TextView getTime_driver() {
            return time_driver;
        }

        public TextView msgType_driver;
        public TextView msgText_driver;
        public TextView time_driver;

        public ViewHolder_Driver(View itemView) {
            super(itemView);
            this.msgType_driver = (TextView) itemView.findViewById(R.id.type1);
            msgText_driver = (TextView) itemView.findViewById(R.id.message1);
            time_driver = (TextView)itemView.findViewById(R.id.dateTime1);
        }

        public TextView getMsgText_driver() {
            return msgText_driver;
        }
    }

    /**
     * Same fields and ID lookups as the dispatcher holder, but built on the broadcast row layout.
     * It is its own class so that onBindViewHolder's cast by view type matches the holder created
     * for that type.
     */
    public class ViewHolder_Broadcast extends RecyclerView.ViewHolder{

        public TextView getMsgText_dispatcher() {
            return msgText_dispatcher;
        }

        public TextView getMsgType_dispatcher() {
            return msgType_dispatcher;
        }

        public TextView getTime_dispatcher() {
            return time_dispatcher;
        }

        public TextView msgType_dispatcher;
        public TextView msgText_dispatcher;
        public TextView time_dispatcher;
        public RelativeLayout message_row;
        public ViewHolder_Broadcast(View itemView) {
            super(itemView);

            msgType_dispatcher = (TextView) itemView.findViewById(R.id.type);
            msgText_dispatcher = (TextView) itemView.findViewById(R.id.message);
            time_dispatcher = (TextView) itemView.findViewById(R.id.dateTime);
            message_row = (RelativeLayout) itemView.findViewById(R.id.message_row);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        // Each code gets its own layout; any other code, such as -1, falls to the default branch
        // and gets a driver row.
        switch (viewType){
            case DISPATCHER:
                view = inflater.inflate(R.layout.message_dispatcher_row,parent,false);
                viewHolder = new ViewHolder_Dispatcher(view);
                break;
            case DRIVER:
                view = inflater.inflate(R.layout.message_driver_row,parent,false);
                viewHolder = new ViewHolder_Driver(view);
                break;
            case BROADCAST:
                view = inflater.inflate(R.layout.message_dispatcher_broadcast_row,parent,false);
                viewHolder = new ViewHolder_Broadcast(view);
                break;
                default:
                    view = inflater.inflate(R.layout.message_driver_row,parent,false);
                    viewHolder = new ViewHolder_Driver(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type is used rather than one recomputed from the item, so each
        // cast here matches the class chosen in onCreateViewHolder.
        switch (holder.getItemViewType()){
            case DISPATCHER:
                configureViewHolder_Dispatcher((ViewHolder_Dispatcher)holder,position);
                break;
            case DRIVER:
                configureViewHolder_Driver((ViewHolder_Driver)holder,position);
                break;
            case BROADCAST:
                configureViewHolder_Broadcast((ViewHolder_Broadcast)  holder,position);
                break;
                default:
                    configureViewHolder_Driver((ViewHolder_Driver)holder,position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked in a fixed order; the first class the item belongs to decides its type.
        if(items.get(position) instanceof DispatcherMessage){
            return DISPATCHER;
        }else if(items.get(position) instanceof StandStarterMessage){
            return DRIVER;
        }else if(items.get(position) instanceof BroadcastMessage){
            return BROADCAST;
        }
        return -1;
    }

    private void configureViewHolder_Dispatcher(ViewHolder_Dispatcher holder, int position) {
        // The cast holds because this method is reached only for positions that getItemViewType
        // classed as dispatcher messages. A null entry leaves the row's earlier text in place.
        final DispatcherMessage msg = (DispatcherMessage)items.get(position);
        if(msg != null){
            holder.getMsgType_dispatcher().setText(msg.type);
            holder.getMsgText_dispatcher().setText(msg.message);
            // Shows the time first, then the date, joined by one space, using the shared
            // formatters in AppConstants.
            holder.getTime_dispatcher().setText(AppConstants.timeFormat.format(msg.dateTime)+" "+AppConstants.dateFormat.format(msg.dateTime));
        }
    }

    private void configureViewHolder_Broadcast(ViewHolder_Broadcast holder, int position){
        final BroadcastMessage msg = (BroadcastMessage)items.get(position);
        if(msg != null){
            holder.getMsgType_dispatcher().setText(msg.type);
            holder.getMsgText_dispatcher().setText(msg.message);
            holder.getTime_dispatcher().setText(AppConstants.timeFormat.format(msg.dateTime)+" "+AppConstants.dateFormat.format(msg.dateTime));
        }
    }
    private void configureViewHolder_Driver(ViewHolder_Driver holder, int position) {
        // Reached for driver-type rows, whose item getItemViewType found to be a
        // StandStarterMessage.
        final StandStarterMessage msg = (StandStarterMessage)items.get(position);
        if(msg != null){
            holder.getMsgType_driver().setText(msg.type);
            holder.getMsgText_driver().setText(msg.message);
            holder.getTime_driver().setText(AppConstants.timeFormat.format(msg.dateTime)+" "+AppConstants.dateFormat.format(msg.dateTime));
        }
    }

}
