/*
 * Converts budget records between a stored list and a grid, using the collection from
 * PreLoadCorpora.getBudgetColl. listToMatrix takes the distinct values of two configured fields
 * and queries one document for each (y, x) pair. It renders one row per y value as CSV or JSON,
 * and each x contributes a value, an _actual and an _over_limit column. matrixToList reads a CSV
 * file in that layout, updates the matching budget document for each cell or inserts a new one,
 * and returns the resulting rows. Both methods read field names and dates from the shared static
 * settings, so a constructor call must have loaded them first.
 */
package com.jalvelio.data.mongodb;

import au.com.bytecode.opencsv.CSVReader;

import com.jalvelio.EcosystemResponse;
import com.jalvelio.bootstrap.PreLoadCorpora;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongoDBListToMatrix {

    /**
     * Static, so each new instance reloads it and all instances share the last loaded value; if
     * loading throws, the trace is printed and the field keeps its earlier value, which is null
     * before any successful load.
     */
    private static GlobalSettings settings;
    private PreLoadCorpora preLoadCorpora = new PreLoadCorpora();

    public MongoDBListToMatrix(){
        try {
            //Load global settings
            settings = new GlobalSettings();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Column names and the date filter come from the settings' predictor offer budget parameters,
     * and params supplies only the output type; the result is CSV text unless that type contains
     * json in any letter case.
     */
    public String listToMatrix(MongoClient mongoClient, String params) throws IOException {

        System.out.println(params);
        JSONObject paramsObj = new JSONObject(settings.getPredictorOfferBudgetParams());
        JSONObject paramsObjLocal = new JSONObject(params);

        String xField = "";
        if(paramsObj.has("x_name")){xField = paramsObj.getString("x_name");};

        String yField = "";
        if(paramsObj.has("y_name")){yField = paramsObj.getString("y_name");};

        String find = "";
        // The default filter is a fragment such as date_from_name:"date_from", wrapped in braces
        // below; a configured find replaces it, but date_from_name and date_from are read first,
        // so getString throws if either is missing even then.
        find = paramsObj.getString("date_from_name") + ":" + "\""+paramsObj.getString("date_from")+"\"";
        if(paramsObj.has("find")){find = paramsObj.getString("find");};

        String type = "csv";
        if(paramsObjLocal.has("type")){type = paramsObjLocal.getString("type");}

        MongoCollection coll = preLoadCorpora.getBudgetColl(mongoClient);

        // The keys of each returned Document are iterated below as the labels, y for rows and x
        // for columns, so their order fixes the layout of the matrix; the same filter limits both
        // lists.
        Document xList = MongoDBWorkerRead.aggregateList(coll, xField,"{" + find + " }", 1000000, false);
        Document yList = MongoDBWorkerRead.aggregateList(coll, yField,"{" + find + " }", 1000000, false);

        org.json.JSONArray retVal = new org.json.JSONArray();
        org.json.JSONArray retValJSON = new org.json.JSONArray();

        // Created once outside the row loop, so every y iteration writes into this same Document.
        Document retValJSONDoc = new Document();
        int i = 0;
        // True only during the first y row, when the header is built alongside that row.
        boolean start = true;
        StringBuilder stringBuilder, stringBuilderHeader;
        stringBuilderHeader = new StringBuilder();

        for (String YValue : yList.keySet()) {  //Loop for yList rows
            retValJSONDoc.put(yField, YValue);
            stringBuilder = new StringBuilder(YValue + ",");
            if(start){stringBuilderHeader = new StringBuilder(yField + ",");}

                for (String XValue : xList.keySet()) {  // Loop for xList values
                    // Each field value is placed between double quotes in the filter text, so it
                    // is matched as a string.
                    Document work = MongoDBWorkerRead.getMongoDBfindOne(coll, "{" + find +", " + yField + ":" + "\""+YValue+"\", " + xField + ":" + "\""+XValue+"\"}", "{}");

                    // A pair with no value for XValue gets 0.0, so the cell takes the double
                    // branch, with _actual and _over_limit falling back to 0.0 when absent.
                    if(work.get(XValue) == null) work.append(XValue,0.0);
                    // Dispatch is on the lowercased runtime class name: java.lang.string,
                    // java.lang.integer and java.lang.double each match one branch, and any other
                    // type adds nothing to the row.
                    String fieldClass = work.get(XValue).getClass().getName().toLowerCase().toString();

                    // Every x adds three header columns, X, X_actual and X_over_limit, matching
                    // the three values the double branch writes.
                    if(start) stringBuilderHeader.append(XValue).append(",");
                    if(start) stringBuilderHeader.append(XValue).append("_actual").append(",");
                    if(start) stringBuilderHeader.append(XValue).append("_over_limit").append(",");

                    if(fieldClass.contains("string")){
                        retValJSONDoc.append(XValue, work.getString(XValue));
                        stringBuilder.append(work.getString(XValue)).append(",");
                    }
                    else if(fieldClass.contains("int")){
                        retValJSONDoc.append(XValue, work.getInteger(XValue));
                        stringBuilder.append(work.getInteger(XValue)).append(",");
                    }
                    else if(fieldClass.contains("double")){
                        // The base value cannot be null here because of the 0.0 default above; the
                        // two companion fields default to 0.0 when the document lacks them.
                        Double x = work.getDouble(XValue);
                        if(x==null) x = 0.0;

                        Double x1 = work.getDouble(XValue+"_actual");
                        if(x1==null) x1 = 0.0;
                        Double x2 = work.getDouble(XValue+"_over_limit");
                        if(x2==null) x2 = 0.0;

                        retValJSONDoc.append(XValue, x);
                        retValJSONDoc.append(XValue + "_actual", x1);
                        retValJSONDoc.append(XValue + "_over_limit", x2);

                        stringBuilder.append(x).append(",");
                        stringBuilder.append(x1).append(",");
                        stringBuilder.append(x2).append(",");
                    }
                }
            // The header goes to index 0 and each data row to i+1, so for two y values the list is
            // header, row 0, row 1; substring drops the trailing comma.
            if(start) {
                start = false;
                retVal.put(i, stringBuilderHeader.substring(0, stringBuilderHeader.length() - 1));
            }
            retVal.put(i+1, stringBuilder.substring(0, stringBuilder.length() - 1));  // append multi Xs on Y
            retValJSON.put(i, retValJSONDoc);
            i=i+1;
            System.out.println(retValJSONDoc.toJson());
        }
        StringBuilder retValMatrixCSV = new StringBuilder();
        int j = 0;
        // Adds a newline after every entry, so the CSV ends with one; with no y values the result
        // is an empty string.
        for(Object l : retVal){
            retValMatrixCSV.append(l.toString()).append("\n");
        }

        if(type.toLowerCase().contains("json")){
            return retValJSON.toString();
        }
        else {
            return retValMatrixCSV.toString();
        }

    }// end listToMatrix

    /**
     * params must hold a file path and may hold a boolean test; in test mode nothing is written,
     * but rows are still looked up and returned as if updated or inserted. The result has one JSON
     * object per data row and x column.
     */
    public JSONArray matrixToList(MongoClient mongoClient,String params) throws IOException {

        System.out.println(params);

        JSONArray retValArray = new JSONArray();
        JSONObject paramsObjLocal = new JSONObject(params);
        String fileName = paramsObjLocal.getString("file");

        boolean test = false;
        if(paramsObjLocal.has("test")){test = paramsObjLocal.getBoolean("test");}

        JSONObject paramsObj = new JSONObject(settings.getPredictorOfferBudgetParams());
        // Get budget dates from parameters
        String budgetDateFrom = DateUtils.nowDate("yyyy-MM-dd");
        // Both dates default to today in yyyy-MM-dd form when the settings lack date_from or
        // date_to.
        String budgetDateTo = DateUtils.nowDate("yyyy-MM-dd");
        if(paramsObj.has("date_from")){budgetDateFrom = paramsObj.getString("date_from");};
        if(paramsObj.has("date_to")){budgetDateTo = paramsObj.getString("date_to");};

        String calendarNameFrom = "CalendarFrom";
        String calendarNameTo = "CalendarTo";
        if(paramsObj.has("date_from_name")){calendarNameFrom = paramsObj.getString("date_from_name");};
        if(paramsObj.has("date_to_name")){calendarNameTo = paramsObj.getString("date_to_name");};

        String xName = "offer_type";
        String xNameSource = "offer_matrix.offer_type";
        if(paramsObj.has("x_name")){xName = paramsObj.getString("x_name");};
        if(paramsObj.has("x_name_source")){xNameSource = paramsObj.getString("x_name_source");};

        String yName = "cop_car";
        String yNameSource = "offer_matrix.cop_car";
        if(paramsObj.has("y_name")){yName = paramsObj.getString("y_name");};
        if(paramsObj.has("y_name_source")){yNameSource = paramsObj.getString("y_name_source");};

        String numberName = "Number";
        String numberNameSource = "result.offer_value";
        if(paramsObj.has("number")){numberName = paramsObj.getString("number");};
        if(paramsObj.has("number_source")){numberNameSource = paramsObj.getString("number_source");};

        String groupDesc = "GroupDescription";
        if(paramsObj.has("group_description")){groupDesc = paramsObj.getString("group_description");};

        // generate if no budget row found in the list
        boolean generateIfEmpty = true;
        if(paramsObj.has("generate_if_empty")){generateIfEmpty = paramsObj.getBoolean("generate_if_empty");};

        // for grouoping from matrix input
        List<String> xList = new ArrayList<>();
        List<String> yList = new ArrayList<>();

        try{
            // Using the CSVReader the following
            // code reads a CSV file from the path specified
            org.json.JSONArray records = new org.json.JSONArray();
            // Comma separates fields and '|' is the quote character, so a value containing commas
            // must be wrapped in pipes.
            try (CSVReader csvReader = new CSVReader(new FileReader(fileName),',' ,'|')) {
                String[] values = null;  // column separated
                int i = 0;  // row counter
                List<String> xListLabels = new ArrayList<>();
                while ((values = csvReader.readNext()) != null) {
                    JSONObject jsonList = new JSONObject();
                    // The first row is the header: every label after the first column that does
                    // not end in _actual or _over_limit becomes an x, so
                    // cop_car,A,A_actual,A_over_limit,B gives x values A and B.
                    if(i==0){
                        //  We read heading from there
                        xListLabels = Arrays.asList(values);
                        for(int j=0;j<xListLabels.size();j++){
                            if(j>0 && !(xListLabels.get(j).endsWith("_actual")|xListLabels.get(j).endsWith("_over_limit"))) {
                                xList.add(xListLabels.get(j));
                            }
                        }
                    }else{
                        List<String>rowList = Arrays.asList(values);
                        // Values are mapped to header labels by position, so a row shorter than
                        // the header throws and sends control to the outer catch.
                        for(int v=0; v < xListLabels.size(); v++){
                            jsonList.put(xListLabels.get(v), rowList.get(v));
                        }
                    }

                    if(i>0) {
                        yList.add(Arrays.asList(values).get(0));  // add first value of the row
                        // Data rows are stored from index 0, one behind the file row counter i.
                        records.put(i-1, jsonList);
                    }
                    i++;
                }

            }

            // Get budget Coll
            MongoCollection coll = preLoadCorpora.getBudgetColl(mongoClient);


            System.out.println("Prepare List from Matrix:" + "\n");

            int i = 0;
            // Visits each data row for each x, so a file with 3 data rows and 2 x columns gives 6
            // lookups and 6 returned entries.
            for (int f = 0; f < records.length(); f++) {
                JSONObject yJsonObj = records.getJSONObject(f);
                for (String x : xList) {
                    // Budget exists in the list?
                    Document budgetRow = EcosystemResponse.readBudgetRow(calendarNameFrom, budgetDateFrom,
                            xName, yName, x, (String) yJsonObj.get(yName));

                    // The y value is read from the row under the key yName, so the CSV's first
                    // header label must equal the configured y_name, or get throws and the outer
                    // catch takes over.
                    if(!budgetRow.isEmpty()){
                        Bson filter = Filters.and(Filters.eq(calendarNameFrom, budgetDateFrom),
                                        Filters.eq(yName, yJsonObj.get(yName)),
                                        Filters.eq(xName, x));
                        // Only the x value, its _over_limit and the updated stamp change; a stored
                        // _actual is left as it was.
                        Bson query = Updates.combine(Updates.set(x, DataTypeConversions.getDouble(yJsonObj,x)),
                                Updates.set(x + "_over_limit", DataTypeConversions.getDouble(yJsonObj,x + "_over_limit")),
                                Updates.set("updated", DateUtils.nowDate()));
                        long c = 0;
                        // c stays 0 in test mode, and the driver also reports 0 modified when the
                        // new values equal the stored ones, so the message does not by itself mean
                        // the row is missing.
                        if(!test)c = coll.updateOne(filter, query).getModifiedCount();
                        if (c==0){
                            System.out.println("Not updating budget: " + x + "\n\n");
                        }

                    }else {
                            // Add budget line if not found
                            budgetRow.put(x,DataTypeConversions.getDouble(yJsonObj,x));
                            // New rows are stamped with both calendar dates and Imported as the
                            // group description, and their _actual is set to 0.0.
                            budgetRow.put(calendarNameFrom,budgetDateFrom);
                            budgetRow.put(calendarNameTo,budgetDateTo);
                            budgetRow.put(groupDesc,"Imported");
                            budgetRow.put(yName,yJsonObj.get(yName));
                            budgetRow.put(xName,x);
                            budgetRow.put(x + "_over_limit", DataTypeConversions.getDouble(yJsonObj,(x + "_over_limit")));
                            budgetRow.put(x + "_actual", 0.0);
                            budgetRow.put("created", DateUtils.nowDate());
                            if(!test) coll.insertOne(budgetRow);

                    }
                    retValArray.put(i,new JSONObject(budgetRow.toJson()));
                    i++;
                }
            }
        }catch (Exception e) {
            // Any failure replaces entry 0 with an error string; entries already built after it
            // stay in the array, and rows already written to MongoDB are not undone.
            retValArray.put(0,"{ErrorMessage: '" + e.toString() +"'}");
        }
        return retValArray;
    }


}
