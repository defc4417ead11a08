/*
 * Maps integer request codes to HTTPS endpoint URIs and to bare API names, and maps server
 * response names back to codes. GetURIFor joins the host held in AppConstants.SERVER_URL with a
 * fixed path, so the result follows whatever host is loaded when it is called. GetApiCalled turns
 * a response name into its code, and getApiName returns a code's name with no host or path. The
 * three lookups cover different sets of codes, so a code may have a name but no path of its own.
 */
package ralleren.standstarter.classes;

public class APICodes {
    /**
     * Returned by GetApiCalled when nothing matches; neither switch has a case for it.
     */
    public static final int ERROR                        = -1;
    public static final int POST_HANDSHAKE               = 0;
    public static final int POST_REGISTER                = 1;
    public static final int POST_LOGIN                   = 2;
    public static final int GET_STAND_LIST               = 3;
    public static final int GET_ENROUTED_VEHICLES        = 4;
    public static final int POST_UPDATE_TRIP_IN_OUT_STATE= 5;
    public static final int POST_STAND_CREATE_ON_DEMAND_REQUESTS = 6;
    public static final int POST_LOGOFF                  = 7;
    public static final int GET_STAND_STATS              = 8;
    public static final int GET_CANNED_MESSAGES          = 9;
    public static final int POST_UPDATE_TERMINAL_GROUP   = 11;
    public static final int POST_STAND_TRANSFER_APPROVE  = 12;
    public static final int POST_ARRIVED_UNSCHEDULED     = 13;
    /**
     * Values 0 to 14 are the request codes the lookups use. This one takes 10 although it is
     * declared after 13, and none of the three lookups has a case for it.
     */
    public static final int GET_MESSAGE_HISTORY          = 10;
    public static final int RECORD_SS_LOGS               = 14;

    /**
     * These two codes have names in getApiName but no case in GetURIFor, so GetURIFor gives them
     * only the scheme and host.
     */
    public static final int GET_DURATIONS_FOR_VEHICLES = 30000;
    public static final int GET_PATH_FOR_VEHICLES      = 30001;

    /**
     * None of the three lookups has a case for these four codes.
     */
    public static final int SEND_TEXT_MESSAGE     = 20006;
    public static final int RECIEVE_TEXT_MESSAGE  = 20007;
    public static final int POP_UP_MESSAGE        = 20008;
    public static final int FORCE_LOGGED_OFF      = 20009;

    /**
     * Builds the address on each call rather than caching it, so a later change to
     * AppConstants.SERVER_URL shows up in the next URI, for example after
     * AppSharedPreferences.loadPrimarySDHSAPIUrl.
     */
    public static String GetURIFor(int ApiCode){
                 // Fallback for codes without a case: the scheme and host with no path.
                 String URI = "https://" + AppConstants.SERVER_URL;
                 switch (ApiCode) {
                     case APICodes.POST_HANDSHAKE:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDHandshake/";
                         break;
                     case APICodes.POST_REGISTER:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDRegister/";
                         break;
                     case APICodes.POST_LOGIN:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDLogin/";
                         break;
                     case APICodes.GET_STAND_LIST:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDGetStandList/";
                         break;
                     case APICodes.GET_ENROUTED_VEHICLES:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDGetEnroutedAndMyStandList/";
                         break;
                     case APICodes.POST_UPDATE_TRIP_IN_OUT_STATE:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDUpdateInOutState/";
                         break;
                     case APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDStandCreateOnDemandRequests/";
                         break;
                     case APICodes.POST_LOGOFF:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDLogoff";
                         break;
                     case APICodes.GET_STAND_STATS:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDGetStandStats";
                         break;
                     case APICodes.GET_CANNED_MESSAGES:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/GetCannedMessagesForStandStarter";
                         break;
                     case APICodes.POST_UPDATE_TERMINAL_GROUP:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Common/InsertUpdateTerminalGroup";
                         break;
                    case APICodes.POST_STAND_TRANSFER_APPROVE:
                        URI="https://" + AppConstants.SERVER_URL + "/api/Common/SDStandTransferApprove";
                        break;
                    case APICodes.POST_ARRIVED_UNSCHEDULED:
                        URI = "https://" + AppConstants.SERVER_URL + "/api/Common/SDArrivedUnScheduled";
                        break;
                     // Unlike every other case, this path sits under /api/Stand rather than
                     // /api/Common.
                     case APICodes.RECORD_SS_LOGS:
                         URI = "https://" + AppConstants.SERVER_URL + "/api/Stand/RecordStandStarterLog";
                         break;
                 }
                 return URI;
             }

    /**
     * Inverse of getApiName: a case-insensitive match on the response name, returning -1 (ERROR)
     * when nothing matches. A null argument throws.
     */
    public static int GetApiCalled(String ApiResponse){
        // Each branch compares the whole string, ignoring case. For example, "sdloginresponse"
        // fails the first two tests, matches the third and yields POST_LOGIN, 2. The log code
        // alone is matched on its bare name, with no Response suffix.
        int ApiCode = APICodes.ERROR;
        if (ApiResponse.equalsIgnoreCase("SDHandshakeResponse"))
            ApiCode = APICodes.POST_HANDSHAKE;
        else if (ApiResponse.equalsIgnoreCase("SDRegisterResponse"))
            ApiCode = APICodes.POST_REGISTER;
        else if (ApiResponse.equalsIgnoreCase("SDLoginResponse"))
            ApiCode = APICodes.POST_LOGIN;
        else if (ApiResponse.equalsIgnoreCase("SDGetStandListResponse"))
            ApiCode = APICodes.GET_STAND_LIST;
        else if (ApiResponse.equalsIgnoreCase("SDGetEnroutedAndMyStandListResponse"))
            ApiCode = APICodes.GET_ENROUTED_VEHICLES;
        else if (ApiResponse.equalsIgnoreCase("SDUpdateInOutStateResponse"))
            ApiCode = APICodes.POST_UPDATE_TRIP_IN_OUT_STATE;
        else if (ApiResponse.equalsIgnoreCase("SDStandCreateOnDemandRequestsResponse"))
            ApiCode = APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS;
        else if (ApiResponse.equalsIgnoreCase("SDLogoffResponse"))
            ApiCode = APICodes.POST_LOGOFF;
        else if (ApiResponse.equalsIgnoreCase("SDGetStandStatsResponse"))
            ApiCode = APICodes.GET_STAND_STATS;
        else if (ApiResponse.equalsIgnoreCase("InsertUpdateTerminalGroupResponse"))
            ApiCode = APICodes.POST_UPDATE_TERMINAL_GROUP;
        else if (ApiResponse.equalsIgnoreCase("SDStandTransferApproveResponse"))
            ApiCode = APICodes.POST_STAND_TRANSFER_APPROVE;
        else if (ApiResponse.equalsIgnoreCase("SDArrivedUnScheduledResponse"))
            ApiCode = APICodes.POST_ARRIVED_UNSCHEDULED;
        else if (ApiResponse.equalsIgnoreCase("GetCannedMessagesForStandStarterResponse"))
            ApiCode = APICodes.GET_CANNED_MESSAGES;
        else if (ApiResponse.equalsIgnoreCase("RecordStandStarterLog"))
            ApiCode = APICodes.RECORD_SS_LOGS;
        return ApiCode;
    }

    /**
     * Returns the bare API name for a code. It is the only lookup here that names
     * GET_PATH_FOR_VEHICLES and GET_DURATIONS_FOR_VEHICLES.
     */
    public static String getApiName(int ApiCode) {
        // Codes without a case, such as ERROR, GET_MESSAGE_HISTORY or the 20006 to 20009 group,
        // return this initial value unchanged.
        String ApiName = "https://";
        switch (ApiCode) {
            case APICodes.POST_HANDSHAKE:
                ApiName = "SDHandshake";
                break;
            case APICodes.POST_REGISTER:
                ApiName = "SDRegister";
                break;
            case APICodes.POST_LOGIN:
                ApiName = "SDLogin";
                break;
            case APICodes.GET_STAND_LIST:
                ApiName = "SDGetStandList";
                break;
            case APICodes.GET_ENROUTED_VEHICLES:
                ApiName = "SDGetEnroutedAndMyStandList";
                break;
            case APICodes.POST_UPDATE_TRIP_IN_OUT_STATE:
                ApiName = "SDUpdateInOutState";
                break;
            case APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS:
                ApiName = "SDStandCreateOnDemandRequests";
                break;
            case APICodes.POST_LOGOFF:
                ApiName = "SDLogoff";
                break;
            case APICodes.GET_STAND_STATS:
                ApiName = "SDGetStandStats";
                break;
            case APICodes.GET_CANNED_MESSAGES:
                ApiName = "GetCannedMessagesForStandStarter";
                break;
            case APICodes.POST_UPDATE_TERMINAL_GROUP:
                ApiName = "InsertUpdateTerminalGroup";
                break;
            case APICodes.POST_STAND_TRANSFER_APPROVE:
                ApiName = "SDStandTransferApprove";
                break;
            case APICodes.POST_ARRIVED_UNSCHEDULED:
                ApiName = "SDArrivedUnScheduled";
                break;
            case APICodes.GET_PATH_FOR_VEHICLES:
                ApiName = "GetPathForVehicles";
                break;
            case APICodes.GET_DURATIONS_FOR_VEHICLES:
                ApiName = "GetDurationForVehicles";
                break;
            case APICodes.RECORD_SS_LOGS:
                ApiName = "RecordStandStarterLog";
                break;
        }
        return ApiName;
    }
}
