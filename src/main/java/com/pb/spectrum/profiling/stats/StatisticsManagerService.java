/*
 * Serves profiling statistics as read-only JSON GET endpoints under runtime/profile/stats. Each
 * endpoint passes its path and query values unchanged to one of three injected managers and
 * returns the result for serialization. Statistics values and stats listings go to the statistics
 * manager, row previews go to the preview manager, and summaries go to the summary manager. Each
 * endpoint catches only ProfilingException and rethrows it as a WebApplicationException carrying
 * an HTTP 500 response; other exceptions are not caught here.
 */
package com.pb.spectrum.profiling.stats;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.stats.preview.PreviewManagerImpl;
import com.pb.spectrum.profiling.stats.summary.ColumnSummary;
import com.pb.spectrum.profiling.stats.summary.StatisticsSummaryManager;
import com.pb.spectrum.profiling.stats.summary.TableSummary;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Routes are told apart partly by JAX-RS template precedence: templates with more literal
 * characters win. So list/… and summary/… requests reach those methods rather than the
 * all-variable statistics paths of equal depth, and a five-segment path ending in preview reaches
 * the table-level preview rather than the column-level fetchStats.
 */
@Manager
@Path("/runtime/profile/stats")
@Produces(MediaType.APPLICATION_JSON)
public class StatisticsManagerService {

    /**
     * Serves statistic values and lists of available statistics at column, table and model level,
     * and must be set before any fetchStats or getAvailableStats call.
     */
    private StatisticsManager statisticsManager;
    /**
     * Typed as the concrete PreviewManagerImpl rather than the PreviewManager interface, so only
     * that implementation can be injected here.
     */
    private PreviewManagerImpl previewManager;
    private StatisticsSummaryManager statisticsSummaryManager;

    public void setStatisticsSummaryManager(StatisticsSummaryManager statisticsSummaryManager) {
        this.statisticsSummaryManager = statisticsSummaryManager;
    }

    public void setPreviewManager(PreviewManagerImpl previewManager) {
        this.previewManager = previewManager;
    }

    public void setStatisticsManager(StatisticsManager statisticsManager) {
        this.statisticsManager = statisticsManager;
    }

    /**
     * All five segments are required, and a profileRunId that is not a valid long fails JAX-RS
     * conversion with 404 before this method runs. For example, GET
     * …/stats/7/Sales/Orders/amount/X asks for statistic X of column amount in table Orders of
     * model Sales in run 7.
     */
    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{columnName}/{statsID}")
    public AggregationResults fetchStats(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                         @PathParam("tableName") String tableName, @PathParam("columnName") String columnName, @PathParam("statsID") String statsId) {
        try {
            return statisticsManager.fetchColumnLevelStatistics(profileRunId, modelName, tableName, columnName, statsId);
        } catch (ProfilingException e) {
            // The wrapper keeps the cause and sends the ProfilingException itself as the 500
            // response body.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * value is null when its query parameter is absent, and from and to default to 1 and 100, so a
     * bare …/preview request asks for the range 1 to 100. What value and the range select is left
     * to the preview manager.
     */
    @GET
    @Path("{profileRunId}/{modelName}/{tableName}/{columnName}/{statsID}/preview")
    public PreviewResults fetchPreview(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                         @PathParam("tableName") String tableName, @PathParam("columnName") String columnName,
                                         @PathParam("statsID") String statsID, @QueryParam("value") String value,
                                         @DefaultValue("1") @QueryParam("from") int from,
                                         @DefaultValue("100") @QueryParam("to") int to) {
        try {
            // Returns null when the run has no profiling index, and JAX-RS answers a null return
            // with 204 No Content.
            return previewManager.getColumnPreview(profileRunId, modelName, tableName, columnName, statsID, value, from,to);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * The first segment is named profileTableRunId in the template, but it is bound to the
     * profileRunId parameter and passed on as the run id.
     */
    @GET
    @Path("{profileTableRunId}/{modelName}/{tableName}/{statsID}")
    public AggregationResults fetchStats(@PathParam("profileTableRunId") long profileRunId, @PathParam("modelName") String modelName,
                                         @PathParam("tableName") String tableName, @PathParam("statsID") String statsId) {
        try {
            return statisticsManager.fetchTableLevelStatistics(profileRunId, modelName, tableName, statsId);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * Uses the same value, from and to defaults as the column preview. The preview manager looks
     * the statistic up first as a table statistic and then as a virtual column statistic.
     */
    @GET
    @Path("{profileTableRunId}/{modelName}/{tableName}/{statsID}/preview")
    public PreviewResults fetchPreview(@PathParam("profileTableRunId") long profileRunId, @PathParam("modelName") String modelName,
                                                  @PathParam("tableName") String tableName, @PathParam("statsID") String statsID,
                                                  @QueryParam("value") String value, @DefaultValue("1") @QueryParam("from") int from,
                                                  @DefaultValue("100") @QueryParam("to") int to) {
        try {
            return previewManager.getTablePreview(profileRunId, modelName, tableName, statsID, value, from, to);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * A model-level statistic is addressed only by run id, model name and statistic id.
     */
    @GET
    @Path("{profileRunId}/{modelName}/{statsID}")
    public AggregationResults fetchStats(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                         @PathParam("statsID") String statsID) {
        try {
            return statisticsManager.fetchModelLevelStatistics(profileRunId, modelName, statsID);
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * The column, table and model overloads of getAvailableStats differ only in how many segments
     * follow list/.
     */
    @GET
    @Path("list/{profileRunId}/{modelName}/{tableName}/{columnName}/")
    public List<StatsInfo> getAvailableStats(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                                   @PathParam("tableName") String tableName, @PathParam("columnName") String columnName) {
        try {
            return statisticsManager.fetchStatsInfoListForColumn(profileRunId, modelName, tableName, columnName);

        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @GET
    @Path("list/{profileRunId}/{modelName}/{tableName}/")
    public List<StatsInfo> getAvailableStats(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                             @PathParam("tableName") String tableName) {
        try {
            return statisticsManager.fetchStatsInfoListForTable(profileRunId, modelName, tableName);

        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @GET
    @Path("list/{profileRunId}/{modelName}/")
    public List<StatsInfo> getAvailableStats(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName) {
        try {
            return statisticsManager.fetchStatsInfoListForModel(profileRunId, modelName);

        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * The model summary yields TableSummary entries and the table overload below yields
     * ColumnSummary entries; the summary manager builds both.
     */
    @GET
    @Path("summary/{profileRunId}/{modelName}/")
    public List<TableSummary> getSummary(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName) {
        try {
            return statisticsSummaryManager.fetchSummaryForModel(profileRunId, modelName);

        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
            }
        }

    @GET
    @Path("summary/{profileRunId}/{modelName}/{tableName}")
    public List<ColumnSummary> getSummary(@PathParam("profileRunId") long profileRunId, @PathParam("modelName") String modelName,
                                          @PathParam("tableName") String tableName) {
        try {
            return statisticsSummaryManager.fetchSummaryForTable(profileRunId, modelName, tableName);

        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }
}
