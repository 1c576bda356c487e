package com.esri.client.app.util;

import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

/**
 * Builds the URLs of the services directory (breadcrumbs, links, redirects) from the named tokens
 * of a request. All URLs are relative to the server: they start with the web context.
 */
public class ClientUrlUtil {

  /** The web context, e.g. /arcgis. */
  public static String baseContextUrl(RRequest rreq) {
    return rreq.getRequest().getContextPath();
  }

  public static String baseContextUrl(RRequest rreq, boolean publicUrl) {
    return baseContextUrl(rreq);
  }

  public static String services(RRequest rreq) {
    return RUtil.baseUrl(rreq) + "/services";
  }

  public static String folder(RRequest rreq, String folder) {
    return services(rreq) + "/" + folder;
  }

  /**
   * The service URL. Below a map service's jobs/&lt;id&gt; (not an export tiles job) the service is
   * the job's result map service, so its URL carries the job.
   */
  public static String service(RRequest rreq) {
    String url = services(rreq) + "/" + rreq.getNamedToken("serviceName") + "/" + rreq.getNamedToken("serviceType");
    String jobId = rreq.getNamedToken("jobId");
    if ("MapServer".equalsIgnoreCase(rreq.getNamedToken("serviceType")) && jobId != null && !jobId.endsWith("_et")
        && RUtil.isEmptyString(rreq.getNamedToken("taskName"))) {
      url += "/jobs/" + jobId;
    }
    return url;
  }

  /** The root of the SOAP services. */
  public static String getSoapUrl(RRequest rreq) {
    return baseContextUrl(rreq) + "/services";
  }

  public static String soapService(RRequest rreq) {
    return getSoapUrl(rreq) + "/" + rreq.getNamedToken("serviceName") + "/" + rreq.getNamedToken("serviceType");
  }

  public static String info(RRequest rreq) {
    return service(rreq) + "/info";
  }

  public static String upload(RRequest rreq) {
    return service(rreq) + "/uploads/upload";
  }

  public static String register(RRequest rreq) {
    return service(rreq) + "/uploads/register";
  }

  public static String deleteItems(RRequest rreq) {
    return service(rreq) + "/uploads/deleteItems";
  }

  public static String uploadItem(RRequest rreq) {
    return service(rreq) + "/uploads/" + rreq.getNamedToken("itemId");
  }

  public static String sharedTemplates(RRequest rreq) {
    return service(rreq) + "/sharedTemplates";
  }

  public static String extension(RRequest rreq, String name) {
    return service(rreq) + "/exts/" + name;
  }

  public static String layer(RRequest rreq) {
    return service(rreq) + "/" + rreq.getNamedToken("layerId");
  }

  public static String allLayers(RRequest rreq) {
    return service(rreq) + "/layers";
  }

  public static String legend(RRequest rreq) {
    return service(rreq) + "/legend";
  }

  public static String feature(RRequest rreq) {
    return layer(rreq) + "/" + rreq.getNamedToken("featureId");
  }

  /** The feature's HTML popup, as an HTML page when asked. */
  public static String htmlPopup(RRequest rreq, boolean html) {
    return feature(rreq) + "/htmlPopup" + (html ? "?f=html" : "");
  }

  public static String attachmentInfos(RRequest rreq) {
    return feature(rreq) + "/attachments";
  }

  public static String attachment(RRequest rreq) {
    return attachmentInfos(rreq) + "/" + rreq.getNamedToken("attachmentId");
  }

  public static String task(RRequest rreq) {
    return service(rreq) + "/" + rreq.getNamedToken("taskName");
  }

  public static String job(RRequest rreq) {
    return job(rreq, rreq.getNamedToken("jobId"));
  }

  public static String job(RRequest rreq, String jobId) {
    String taskName = rreq.getNamedToken("taskName");
    return (RUtil.isEmptyString(taskName) ? service(rreq) : task(rreq)) + "/jobs/" + jobId;
  }

  public static String gpResult(RRequest rreq) {
    return job(rreq) + "/results/" + rreq.getNamedToken("gpResultParamName");
  }

  public static String gpInput(RRequest rreq) {
    return job(rreq) + "/inputs/" + rreq.getNamedToken("gpInputParamName");
  }

  public static String replicas(RRequest rreq) {
    String name = rreq.getNamedToken("replicaName");
    return service(rreq) + "/replicas" + (RUtil.isEmptyString(name) ? "" : "/" + name);
  }

  public static String replica(RRequest rreq, String name) {
    return service(rreq) + "/replicas/" + name;
  }

  public static String version(RRequest rreq, String name) {
    return service(rreq) + "/versions/" + name;
  }

  public static String rasterAttributeTable(RRequest rreq) {
    return service(rreq) + "/rasterAttributeTable";
  }

  public static String rasterCatalogItem(RRequest rreq) {
    return service(rreq) + "/" + rreq.getNamedToken("rasterId");
  }

  public static String rasterImage(RRequest rreq) {
    return rasterCatalogItem(rreq) + "/image";
  }

  public static String rasterInfo(RRequest rreq) {
    return rasterCatalogItem(rreq) + "/info";
  }

  public static String dynamicLayer(RRequest rreq) {
    return service(rreq) + "/dynamicLayer";
  }

  private static String layerParameter(RRequest rreq) {
    String layer = rreq.param("layer");
    return RUtil.isEmptyString(layer) ? "" : "?layer=" + RUtil.encodeUrl(layer);
  }

  public static String dynamicLayerWithLayerParameter(RRequest rreq) {
    return dynamicLayer(rreq) + layerParameter(rreq);
  }

  public static String dynamicLayerQuery(RRequest rreq) {
    return dynamicLayer(rreq) + "/query";
  }

  public static String dynamicLayerQueryWithLayerParameter(RRequest rreq) {
    return dynamicLayerQuery(rreq) + layerParameter(rreq);
  }

  public static String dynamicLayerGenerateRenderer(RRequest rreq) {
    return dynamicLayer(rreq) + "/generateRenderer";
  }

  public static String dynamicLayerGenerateRendererWithLayerParameter(RRequest rreq) {
    return dynamicLayerGenerateRenderer(rreq) + layerParameter(rreq);
  }

  public static String dynamicLayerQueryAttachments(RRequest rreq) {
    return dynamicLayer(rreq) + "/queryAttachments";
  }

  public static String dynamicLayerQueryAttachmentsWithLayerParameter(RRequest rreq) {
    return dynamicLayerQueryAttachments(rreq) + layerParameter(rreq);
  }

  public static String dynamicFeatureWithLayerParameter(RRequest rreq, long featureId) {
    return dynamicLayer(rreq) + "/" + featureId + layerParameter(rreq);
  }

  public static String dynamicAttachmentInfos(RRequest rreq, long featureId) {
    return dynamicLayer(rreq) + "/" + featureId + "/attachments" + layerParameter(rreq);
  }

  public static String dynamicAttachment(RRequest rreq, long featureId, long attachmentId) {
    return dynamicLayer(rreq) + "/" + featureId + "/attachments/" + attachmentId + layerParameter(rreq);
  }

  public static String graphUrl(RRequest rreq) {
    return service(rreq) + "/graph";
  }

  public static String dataModelUrl(RRequest rreq) {
    return service(rreq) + "/dataModel";
  }

  public static String clientDataUrl(RRequest rreq) {
    return service(rreq) + "/clientData";
  }

  public static String editDataModelUrl(RRequest rreq) {
    return dataModelUrl(rreq) + "/edit";
  }

  public static String namedTypeUrl(RRequest rreq) {
    return editDataModelUrl(rreq) + "/namedTypes";
  }

  public static String namedType(RRequest rreq) {
    return namedTypeUrl(rreq) + "/" + rreq.getNamedToken("NamedType");
  }

  public static String kgsFieldsUrl(RRequest rreq) {
    return namedType(rreq) + "/fields";
  }

  public static String kgsIndexesUrl(RRequest rreq) {
    return namedType(rreq) + "/indexes";
  }

  public static String kgsDomainsUrl(RRequest rreq) {
    return dataModelUrl(rreq) + "/domains";
  }

  public static String domainName(RRequest rreq) {
    return kgsDomainsUrl(rreq) + "/" + rreq.getNamedToken("DomainName");
  }

  public static String kgsSearchIndexUrl(RRequest rreq) {
    return dataModelUrl(rreq) + "/searchIndex";
  }

  public static String kgsJobsUrl(RRequest rreq) {
    return service(rreq) + "/jobs";
  }

  public static String kgsReplicasUrl(RRequest rreq) {
    return service(rreq) + "/replicas";
  }

  public static String kgsReplicaId(RRequest rreq) {
    return kgsReplicasUrl(rreq) + "/" + rreq.getNamedToken("replicaId");
  }

  public static String kgsDataTransferUrl(RRequest rreq) {
    return service(rreq) + "/dataTransfer";
  }
}
