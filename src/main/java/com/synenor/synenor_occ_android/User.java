/*
 * Holds the operator's login credentials and reads the login response XML into operator fields and
 * a list of knowledge base categories with their articles. login parses the XML in one pass and
 * then calls parseArticleJson, which writes the categories as a JSON-like string with unquoted
 * keys and single-quoted values for getKnowledgebase. Categories are only ever added, so a second
 * login call appends to those from the first.
 */
package com.synenor.synenor_occ_android;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class User {
    private  String operatorLoginId =null;
    private  String operatorLoginName =null;
    private  String operatorLoginPassword =null;
    private  String operatorId =null;
    private  String accessKey =null;
    private  String premium =null;
    private  String supervisor =null;
    private  String operatorEmail =null;
    private  String operatorName =null;
    private  String operatorAvatar =null;
    private  String errorCode =null;
    private  String errorMessage;
    /**
     * Stays "online" unless the response has a status element.
     */
    private  String operatorStatus="online";
    /**
     * Stays empty when the response has no named category.
     */
    private  String knowledgebaseJson="";

    class category {
        String name;
        ArrayList<article> articles = new ArrayList<article>();
        category(String n) {
            name = n;
        }
    }
    class article {
        String id, question;
        article(String i, String q){
            id = i;
            question = q;
        }
    }

    private ArrayList <category> cat = new ArrayList<category>();
    public User(String  operatorLoginId,String operatorLoginName, String operatorLoginPassword){
        this.operatorLoginId=operatorLoginId;
        this.operatorLoginName=operatorLoginName;
        this.operatorLoginPassword=operatorLoginPassword;
    }

    public  String getErrorCode(){return errorCode;}
    public  String getOperatorId(){return operatorId;}
    /**
     * True only when the supervisor text is exactly "1".
     */
    public  boolean getSupervisor(){return supervisor.equals("1");}
    public  String getOperatorName(){return operatorName;}
    public  String getOperatorEmail(){return operatorEmail;}
    public  String getOperatorAvatar(){return operatorAvatar;}
    public  String getAccessKey(){return accessKey;}
    public  String getOperatorLoginId(){return operatorLoginId;}
    public  String getOperatorLoginName(){return operatorLoginName;}
    public  String getOperatorLoginPassword(){return operatorLoginPassword;}
    public  String getErrorMessage(){return errorMessage;}

    public void login(String xmlString)
            throws  XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlString));
        // Holds the most recent text event, which each END_TAG assigns. An element with no text of
        // its own therefore gets the text from before it, such as whitespace between tags.
        String text="";
        int eventType = parser.getEventType();
        boolean run=true;
        boolean inKnowledgebase = false;
        while (eventType != XmlPullParser.END_DOCUMENT && run) {
            // getName is null for text events, but tagname is only used in the START_TAG and
            // END_TAG branches.
            String tagname = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if(tagname.equals("knowledgebase")){
                        inKnowledgebase=true;
                    }else if (inKnowledgebase && tagname.equals("category")){
                        if(parser.getAttributeValue(null, "name")!=null) {
                            Log.d("OCC","CAT "+parser.getAttributeValue(null, "name"));
                            cat.add(new category(parser.getAttributeValue(null, "name")));
                        }
                    }else if (inKnowledgebase &&tagname.equals("article") && cat.size() > 0) {
                        // An article is added to the most recently added category. A category
                        // without a name attribute is not added, so its articles go to the
                        // category before it, and are left out when no category came before.
                        cat.get(cat.size()-1).articles.add(new article(parser.getAttributeValue(null, "id"),parser.getAttributeValue(null, "question")));
                    }
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if(tagname.equals("errorCode"))errorCode=text;
                    else if(tagname.equals("errorMessage")){run=false; errorMessage=text;}
                    else if(tagname.equals("operatorId"))operatorId=text;
                    else if(tagname.equals("accessKey"))accessKey=text;
                    else if(tagname.equals("premium"))premium=text;
                    else if(tagname.equals("supervisor"))supervisor=text;
                    else if(tagname.equals("operatorEmail"))operatorEmail=text;
                    else if(tagname.equals("operatorName"))operatorName=text;
                    else if(tagname.equals("operatorAvatar"))operatorAvatar=text;
                    else if(tagname.equals("status"))operatorStatus=text;
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        parseArticleJson();
    }

    private void parseArticleJson(){
        // With no categories, the knowledge base string keeps its empty default.
        if( cat.size()>0) {
            StringBuilder jsonBualder = new StringBuilder();
            jsonBualder.append("{ data: [");

            for (int i = 0; i < cat.size(); i++) {
                category tmp = cat.get(i);
                // Categories without articles are skipped. A category "FAQ" with article id 7 and
                // question "What's new" gives { data: [{name: 'FAQ', articles: [{id: '7',question:
                // 'What\'s new'}]}]}.
                if(tmp.articles.size()>0) {
                    // Apostrophes in names and questions are escaped with a backslash so they do
                    // not end the single-quoted value.
                    jsonBualder.append("{name: '").append(tmp.name.replace("'", "\\'")).append("', articles: [");
                    for (int j = 0; j < tmp.articles.size(); j++) {
                        article temp = tmp.articles.get(j);
                        jsonBualder.append("{id: '").append(temp.id).append("',question: '").append(temp.question.replace("'", "\\'")).append("'}");
                        // A comma goes between articles but not after the last one.
                        if (j != tmp.articles.size() - 1) {
                            jsonBualder.append(",");
                        }
                    }
                    jsonBualder.append("]}");
                    if (i != cat.size() - 1) {
                        jsonBualder.append(",");
                    }
                }
            }
            jsonBualder.append("]}");
            knowledgebaseJson=jsonBualder.toString();
        }
    }

    public String getOperatorStatus(){return operatorStatus;}

    public String getKnowledgebase(){return knowledgebaseJson;}
}
