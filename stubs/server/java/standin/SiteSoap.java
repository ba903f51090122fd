// Stand-in for the studio software's SOAP SiteService (see SoapApi).
package standin;

import standin.Model.*;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** SiteService.asmx: the site's locations, programs, session types, resources, settings and client-mode tabs. */
final class SiteSoap {
    static final Set<String> ACTIONS = Set.of("GetLocations", "GetPrograms", "GetResources", "GetSessionTypes",
            "GetLocationMBOSettings", "GetClientModeTab");

    static void run(SoapCall call) {
        Studio studio = call.studio;
        SoapXml out = call.out;
        switch (call.action) {
            case "GetLocations":
                out.open("Locations");
                for (Location location : studio.locations) {
                    out.location("Location", location);
                }
                out.close("Locations");
                break;
            case "GetPrograms":
                out.open("Programs");
                for (Program program : studio.programs) {
                    out.open("Program").add("ID", program.id).add("Name", program.name).close("Program");
                }
                out.close("Programs");
                break;
            case "GetResources":
                getResources(call);
                break;
            case "GetSessionTypes":
                List<Long> programIds = call.ids("ProgramIDs");
                out.open("SessionTypes");
                for (SessionType type : studio.sessionTypes) {
                    if (programIds == null || programIds.contains((long) type.programId)) out.sessionType(type);
                }
                out.close("SessionTypes");
                break;
            case "GetLocationMBOSettings":
                out.open("LocationMBOSettings");
                if (studio.mboSettings != null) {
                    for (Map.Entry<String, com.google.gson.JsonElement> setting : studio.mboSettings.entrySet()) {
                        String value = setting.getValue().getAsString();
                        // The app reads UseRegionCurrency as a number.
                        if (setting.getKey().equals("UseRegionCurrency") && !value.matches("-?\\d+")) {
                            value = Boolean.parseBoolean(value) ? "1" : "0";
                        }
                        out.add(setting.getKey(), value);
                    }
                }
                out.close("LocationMBOSettings");
                break;
            default:
                out.open("Tabs");
                for (Tab tab : studio.tabs) {
                    StringBuilder ids = new StringBuilder();
                    for (int id : tab.programIds) {
                        ids.append(ids.length() > 0 ? "," : "").append(id);
                    }
                    out.open("MBOTab").add("TabID", tab.id).add("Name", tab.name).add("ProgramIDs", ids)
                            .add("IsAppointment", "appointment".equals(tab.type))
                            .add("IsEnrollment", "enrollment".equals(tab.type))
                            .add("IsReservation", "reservation".equals(tab.type))
                            .add("Data", tab.data).close("MBOTab");
                }
                out.close("Tabs");
                break;
        }
    }

    /**
     * The site's resources free from StartDateTime to EndDateTime: none of its booked appointments
     * or classes holds them then.
     */
    private static void getResources(SoapCall call) {
        State state = call.state;
        Integer typeId = call.integer("SessionTypeID");
        if (typeId != null && state.sessionType(call.siteId, typeId) == null) {
            throw SoapCall.Fault.invalid("SessionTypeID " + typeId + " not found.");
        }
        LocalDateTime start = call.dateTime("StartDateTime");
        LocalDateTime end = call.dateTime("EndDateTime");
        call.out.open("Resources");
        for (Resource resource : call.studio.resources) {
            boolean taken = start != null && end != null
                    && (State.find(state.appointments, a -> a.siteId == call.siteId && a.resourceId == resource.id
                            && "Booked".equals(a.status) && a.start.isBefore(end) && start.isBefore(a.end)) != null
                    || !State.filter(state.classesBetween(call.siteId, start.minusDays(1), end),
                            c -> c.resourceId == resource.id && !c.canceled && start.isBefore(c.end)).isEmpty());
            if (!taken) {
                call.out.open("Resource").add("ID", resource.id).add("Name", resource.name).close("Resource");
            }
        }
        call.out.close("Resources");
    }
}
