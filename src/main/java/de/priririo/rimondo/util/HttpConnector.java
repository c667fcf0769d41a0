/*
 * Talks to one remote HTTP endpoint where every operation is chosen by a numeric requesttype
 * parameter, and turns its JSON replies into the app's model objects. Most methods read the stored
 * credentials through Utils.getAccountData, build either a GET query string or a POST form list,
 * pass it to the inherited httpGET or httpPOST, and map the reply field by field with the
 * inherited getString and getInt. Failures are caught and printed inside each method, so callers
 * get null, an empty list, false, zero or a partly filled object instead of an exception. The
 * class keeps no mutable state, so calls can be made in any order. The fetch…URL methods build
 * their request through the matching create…URL method.
 */
package de.priririo.rimondo.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import de.priririo.common.model.AbstractMessage;
import de.priririo.common.model.Contact;
import de.priririo.common.model.IncomingMessage;
import de.priririo.common.model.News;
import de.priririo.common.model.OutgoingMessage;
import de.priririo.common.util.AbstractHttpConnector;
import de.priririo.common.util.Utils;
import de.priririo.rimondo.AnimalDetailsActivity;
import de.priririo.rimondo.model.Animal;
import de.priririo.rimondo.model.AnimalSearchResult;
import de.priririo.rimondo.model.Breed;
import de.priririo.rimondo.model.BreedQuickInfo;
import de.priririo.rimondo.model.Person;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the message, contact, news, login and media hooks of AbstractHttpConnector and adds
 * animal, person, breed and upload calls; every request goes to the same address and only the
 * requesttype number and the extra parameters differ.
 */
public class HttpConnector extends AbstractHttpConnector {
    
    /**
     * Sent as the apikey parameter on every GET query and every POST form built below.
     */
    public static final String WDAPIKEY = "YOUR_API_KEY";    
    /**
     * Single endpoint for all operations: GET calls append a query string to it, and POST calls
     * send form fields to it unchanged.
     */
    public static final String APIURL = "http://www.horse-portal.example/iphone/iphone_v2.0.php";
    public static final String WDSALT = "YOUR_SALT";

    
    /**
     * Fetches a person profile with request type 16. Returns null when no account is stored, when
     * element 0 of the reply array is null, or when the call throws before the Person is created;
     * a failure after that point returns the partly filled Person.
     */
    public Person fetchPerson(Context context, final int id) {
        Person person = null; 
        
        try {
            String url = APIURL;
            // A null pair means no account is stored, and the method stops before any network
            // call.
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return null;
            // The e-mail is percent-encoded with Uri.encode because it goes into the query string,
            // where characters such as + would otherwise change meaning.
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=16&pID=" + id + "&user_email=" + sUsername + "&user_pass=" + sPassword);
            // The server answers with an array, but only element 0 is read; any further elements
            // are ignored.
            JSONArray ja = new JSONArray(buffer);
            if (!ja.isNull(0)) {
                JSONObject jo = ja.getJSONObject(0);
                person = new Person();
                person.name = getString(jo, "name");
                person.zipcode = getString(jo, "plz");
                person.city = getString(jo, "ort");
                person.street = getString(jo, "strasse");
                person.phone = getString(jo, "telefon");
                person.email = getString(jo, "email");
                person.job = getString(jo, "cJob");
                person.company = getString(jo, "cFirma");
                person.club = getString(jo, "cVereine");
                person.association = getString(jo, "cVerbaende");
                person.quotation = getString(jo, "cZitat");
                person.dayOfBirth = getString(jo, "cGeburtstag");
                person.raceExperience = getString(jo, "cRassen");
                person.performanceCategory = getString(jo, "cLeistungsklasse");
                person.breeder = getString(jo, "cZwinger");
                person.breeds = getString(jo, "cZuechten");
                person.sex = getString(jo, "cGeschlecht");
                person.website = getString(jo, "homepage");
                person.country = getString(jo, "land");
                person.rank = getInt(jo, "rank");
                person.created = getString(jo, "created");
                person.id = getInt(jo, "pID");
                person.imageURL = getString(jo, "pfad");

                // The owner, rider and breeder lists are read in that order with the same
                // per-horse keys, and each goes into its own Person list through addAnimal.
                // org.json's getJSONArray throws when a key is missing, which skips the remaining
                // lists but still returns the person with the scalar fields already set.
                JSONArray horses = jo.getJSONArray("horses_besitzer");
                JSONObject horse;
                int i;
                for (i = 0; i < horses.length(); i++) {
                    horse = horses.getJSONObject(i);
                    person.addAnimal(person.ownHorses, getInt(horse, "ID"), getString(horse, "rname"), getString(horse, "name"), getString(horse, "pfad"));
                }
                horses = jo.getJSONArray("horses_reiter");
                for (i = 0; i < horses.length(); i++) {
                    horse = horses.getJSONObject(i);
                    person.addAnimal(person.ridingHorses, getInt(horse, "ID"), getString(horse, "rname"), getString(horse, "name"), getString(horse, "pfad"));
                }
                horses = jo.getJSONArray("horses_zuechter");
                for (i = 0; i < horses.length(); i++) {
                    horse = horses.getJSONObject(i);
                    person.addAnimal(person.breedingHorses, getInt(horse, "ID"), getString(horse, "rname"), getString(horse, "name"), getString(horse, "pfad"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return person;
    }

    /**
     * Loads one page of messages: request type 2 for incoming, 3 for outgoing, with offset passed
     * to the server as given. Returns null without an account or when the GET throws before the
     * Vector exists.
     */
    @Override
    public List<AbstractMessage> fetchMessages(Context context, final boolean incoming, final int offset) {
        List<AbstractMessage> messages = null;        
        String url = APIURL;
        
        try {
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return null;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=" + (incoming?2:3) + "&user_email=" + sUsername + "&user_pass=" + sPassword + "&offset=" + offset);
            // Because the Vector is created before parsing, a malformed element ends the loop, but
            // the messages parsed before it stay in the returned list.
            messages = new Vector<AbstractMessage>();
            JSONArray ja = new JSONArray(buffer);
            for (int i =0 ;i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // The same incoming flag that chose the request type also picks the concrete
                // message class in createMessage.
                messages.add(createMessage(incoming, jo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }       
        
        return messages;
    }

    /**
     * Maps one JSON message object to an IncomingMessage or OutgoingMessage. Both directions read
     * the same keys, so absenderID fills fromtoId whichever way the message went.
     */
    @Override
    public AbstractMessage createMessage(final boolean incoming, final JSONObject jo) {
        AbstractMessage message = incoming ? new IncomingMessage():new OutgoingMessage();
        message.id = getInt(jo, "emailid");
        message.fromtoName = getString(jo, "absender");
        message.fromtoId = getInt(jo, "absenderID");
        message.fromtoImageURL = getString(jo, "pfad");
        message.date = getString(jo, "time");
        message.subject = getString(jo, "betreff");
        message.content = getString(jo, "mailtext");
        message.status = getInt(jo, "status");
        // Only the exact value 1 counts as read; 0, 2 or any other number gives false.
        message.read = getInt(jo, "gelesen") == 1;

        return message;
    }

    /**
     * Posts a message to person personId with request type 6. Unlike the GET calls, the e-mail
     * goes into a form field without Uri.encode. A missing account returns ERROR_INVALID_ACCOUNT
     * before any request is made.
     */
    @Override
    public SendMessageResponse sendMessage(Context context, final int personId, final String subject, final String content) {
        SendMessageResponse smr;
        
        String url = APIURL;
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return SendMessageResponse.ERROR_INVALID_ACCOUNT;
        String sUsername = aad.first;
        String sPassword = aad.second;
        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("requesttype", "6"));
        postData.add(new BasicNameValuePair("apikey", WDAPIKEY));
        postData.add(new BasicNameValuePair("user_email", sUsername));
        postData.add(new BasicNameValuePair("user_pass", sPassword));
        postData.add(new BasicNameValuePair("mailtext", content));
        postData.add(new BasicNameValuePair("betreff", subject));
        postData.add(new BasicNameValuePair("toPID", String.valueOf(personId)));
        try {
            String sJSON = httpPOST(url, postData);
            JSONObject jo = new JSONObject(sJSON);
            // valid 1 gives SUCCESSFUL; otherwise error 1 gives ERROR_NOT_PREMIUM_MEMBER; anything
            // else gives ERROR_INVALID_ACCOUNT. For example, {"valid":0,"error":1} maps to the
            // premium-member error, and {"valid":0,"error":0} maps to the invalid-account error.
            smr = getInt(jo, "valid") == 1 ? SendMessageResponse.SUCCESSFUL : getInt(jo, "error") == 1 ? SendMessageResponse.ERROR_NOT_PREMIUM_MEMBER : SendMessageResponse.ERROR_INVALID_ACCOUNT;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a reply that is not valid JSON, is reported as
            // ERROR_NETWORK_ERROR.
            smr = SendMessageResponse.ERROR_NETWORK_ERROR;
        }

        return smr;
    }

    /**
     * Deletes a message through a POST with request type 8; returns false at once when no account
     * is stored.
     */
    @Override
    public boolean deleteMessage(final Context context, final int messageID) {
        boolean success = false;        
        String url = APIURL;
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return false;
        String sUsername = aad.first;
        String sPassword = aad.second;
        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("requesttype", "8"));
        postData.add(new BasicNameValuePair("apikey", WDAPIKEY));
        postData.add(new BasicNameValuePair("user_email", sUsername));
        postData.add(new BasicNameValuePair("user_pass", sPassword));
        postData.add(new BasicNameValuePair("messageID", String.valueOf(messageID)));
        try {
            // The reply body is ignored: true only means httpPOST returned without throwing, not
            // that the server confirmed the deletion.
            httpPOST(url, postData);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Marks a message as read through a POST with request type 4, built the same way as
     * deleteMessage; as there, success only means the POST did not throw.
     */
    @Override
    public boolean setMessageAsRead(final Context context, final int messageID) {
        boolean success = false;     
        String url = APIURL;
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return false;
        String sUsername = aad.first;
        String sPassword = aad.second;
        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("requesttype", "4"));
        postData.add(new BasicNameValuePair("apikey", WDAPIKEY));
        postData.add(new BasicNameValuePair("user_email", sUsername));
        postData.add(new BasicNameValuePair("user_pass", sPassword));
        postData.add(new BasicNameValuePair("messageID", String.valueOf(messageID)));
        try {
            httpPOST(url, postData);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Checks the credentials passed in, not the stored ones, with request type 5, and sends
     * registrationId as deviceID with deviceType 1. A status below 1 gives (false, status), and 1
     * or more gives (true, status): for example, 0 gives (false, 0) and 3 gives (true, 3). Returns
     * null if the request or parsing throws, so callers must treat null apart from a refused
     * login.
     */
    @Override
    public Pair<Boolean, Integer> login(final Context context, final String sUsername, final String sPassword, final String registrationId) {
        Pair<Boolean, Integer> pair = null;
        
        String url = APIURL;
        try {
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=5&user_email=" + Uri.encode(sUsername) + "&user_pass=" + sPassword + "&deviceType=1&deviceID="+registrationId);
            JSONObject jo = new JSONObject(buffer);
            int status =  getInt(jo, "status");
            if (status < 1) {
                pair = new Pair<Boolean, Integer>(false, status);
            } else {
                pair = new Pair<Boolean, Integer>(true, status);
            }        
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pair;
    }

    /**
     * Without a stored account this returns true and sends nothing. Otherwise it posts request
     * type 15 with the device data, and the result is true only if the POST did not throw; the
     * reply is not read.
     */
    @Override
    public boolean logout(final Context context, final String registrationId) {
        boolean success;
        
        String url = APIURL;
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return true;
        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("requesttype", "15"));
        postData.add(new BasicNameValuePair("apikey", WDAPIKEY));
        postData.add(new BasicNameValuePair("user_email", aad.first));
        postData.add(new BasicNameValuePair("user_pass", aad.second));
        postData.add(new BasicNameValuePair("deviceType", "1"));
        postData.add(new BasicNameValuePair("deviceID", ""+registrationId));
        try {
            httpPOST(url, postData);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }

    /**
     * Searches animals by name with request type 0. It is the only search here that sends no
     * credentials and needs no stored account. Returns null if the GET throws, or the elements
     * parsed so far if parsing fails partway.
     */
    public List<AnimalSearchResult> searchAnimals(Context context, final String name, final int offset) {
        List<AnimalSearchResult> animals = null;  
        String url = APIURL;
        try {
            // URLEncoder with ISO-8859-1 encodes each character as one byte, so ü becomes %FC
            // rather than the UTF-8 form %C3%BC.
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=0&&searchstring=" + URLEncoder.encode(name, "ISO-8859-1") + "&offset=" + offset);
            animals = new Vector<AnimalSearchResult>();
            JSONArray ja = new JSONArray(buffer);
            for (int i =0 ;i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                AnimalSearchResult animal = new AnimalSearchResult();
                animal.id = getInt(jo, "ID");
                animal.name = getString(jo, "name");
                animal.race = getString(jo, "rasse");
                animal.imageURL = getString(jo, "pfad");                                
                animals.add(animal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }       
        
        return animals;
    }    

    /**
     * Searches contacts with request type 7, using the same ISO-8859-1 encoding as searchAnimals.
     * Returns null without an account. These contacts carry no image bytes, unlike the ones from
     * fetchContacts.
     */
    @Override
    public List<Contact> searchContacts(Context context, final String name, final int offset) {
        List<Contact> contacts = null;        
        String url = APIURL;
        try {
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return null;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=7&searchstring=" + URLEncoder.encode(name, "ISO-8859-1") + "&user_email=" + sUsername + "&user_pass=" + sPassword + "&offset=" + offset);
            contacts = new Vector<Contact>();
            JSONArray ja = new JSONArray(buffer);
            for (int i =0 ;i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Contact contact = new Contact();
                contact.id = getInt(jo, "pID");
                contact.name = getString(jo, "name");
                contact.imageURL = getString(jo, "pfad");
                contact.zipcode = getString(jo, "plz");
                contact.location = getString(jo, "ort");
                contacts.add(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }       
        
        
        return contacts;
    }        
    
    /**
     * Reads the contact total with request type 12 from element 0 of the reply array. Returns 0
     * both without an account and on any failure, so 0 cannot be told apart from an error.
     */
    @Override
    public int fetchTotalContact(final Context context) {
        int amount = 0;
        
        try {
            String url = APIURL;
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return amount;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=12&user_email=" + sUsername + "&user_pass=" + sPassword);
            JSONArray ja = new JSONArray(buffer);
            JSONObject jo = ja.getJSONObject(0);
            amount = getInt(jo, "anzahl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return amount;
    }

    /**
     * Returns an empty list, never null, when no account is stored or the request fails early.
     * Each contact's image is downloaded inside the loop with fetchByteArray, so a page of n
     * contacts costs n + 1 requests; an exception there ends the loop but keeps the earlier
     * contacts.
     */
    @Override
    public List<Contact> fetchContacts(final Context context, final int offset) {
        List<Contact> contacts = new Vector<Contact>();
        
        try {
            String url = APIURL;
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return contacts;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=11&user_email=" + sUsername + "&user_pass=" + sPassword + "&offset=" + offset);
            JSONArray ja = new JSONArray(buffer);
            for (int i=0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Contact contact = new Contact();
                contact.id = getInt(jo, "pID");
                contact.name = getString(jo, "name");
                contact.imageURL = getString(jo, "pfad");
                contact.zipcode = getString(jo, "plz");
                contact.location = getString(jo, "ort");
                contact.imageBuffer = fetchByteArray(contact.imageURL);
                contacts.add(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }        
        
        return contacts;
    }

    /**
     * Loads the full animal record with request type 1; unlike most calls here, the reply is
     * parsed as a single object, not an array. Returns null without an account or when the request
     * fails, and returns the partly filled Animal if parsing throws after it was created.
     */
    public Animal fetchAnimal(Context context, final int id) {
        Animal animal = null; 
        
        try {
            String url = APIURL;
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return null;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String s = url + "?apikey=" + WDAPIKEY + "&requesttype=1&horseID=" + id + "&user_email=" + sUsername + "&user_pass=" + sPassword;
            // the request URL carries the credentials, so only the id is logged
            Log.i("fetchAnimal", "horseID: " + id);
            String buffer = httpGET(s);
            JSONObject jo = new JSONObject(buffer);
            animal = new Animal();
            animal.id = getInt(jo, "ID");
            animal.name = getString(jo, "name");
            animal.race = getString(jo, "rname");
            animal.dayOfBirth = getString(jo, "wurftag");
            animal.placeOfBirth = getString(jo, "_birthplace");
            animal.height = getString(jo, "groesse");
            animal.sex = getString(jo, "geschlecht");
            animal.color = getString(jo, "color");
            animal.sportName = getString(jo, "sportname");
            animal.sportType = getString(jo, "sport");
            animal.type = getInt(jo, "type");
            animal.livenumber = getString(jo, "livenumber");
            animal.association = getString(jo, "alliance_name");
            animal.placeOfResidence = getString(jo, "wa_land");
            animal.imageURL = getString(jo, "pfad");
            animal.imageCount = getInt(jo, "pic_count");
            animal.videoCount = getInt(jo, "video_count");
            animal.motherId = getInt(jo, "mutter");
            animal.motherName = getString(jo, "mutter_name");
            animal.fatherId = getInt(jo, "vater");
            animal.fatherName = getString(jo, "vater_name");
            // Owner, breeder and rider data are read with the same key suffixes behind the
            // prefixes person_, breeder_ and horseman_, and go into the owner…, breeder… and
            // rider… fields.
            animal.ownerId = getInt(jo, "person_pID");                  
            animal.ownerName = getString(jo, "person_name");            
            animal.ownerFirstName = getString(jo, "person_vorname");                                   
            animal.ownerZipcode = getString(jo, "person_plz");
            animal.ownerCity = getString(jo, "person_ort");
            animal.ownerStreet = getString(jo, "person_strasse");           
            animal.ownerCountry = getString(jo, "person_land");
            animal.ownerPhone = getString(jo, "person_telefon");
            animal.ownerEmail = getString(jo, "person_email");
            animal.ownerWebsite = getString(jo, "person_homepage");            
            animal.breederId = getInt(jo, "breeder_pID");
            animal.breederName = getString(jo, "breeder_name");
            animal.breederFirstName = getString(jo, "breeder_vorname");
            animal.breederZipcode = getString(jo, "breeder_plz");
            animal.breederCity = getString(jo, "breeder_ort");
            animal.breederStreet = getString(jo, "breeder_strasse");
            animal.breederCountry = getString(jo, "breeder_land");
            animal.breederPhone = getString(jo, "breeder_telefon");
            animal.breederEmail = getString(jo, "breeder_email");
            animal.breederWebsite = getString(jo, "breeder_homepage");
            animal.riderId = getInt(jo, "horseman_pID");            
            animal.riderName = getString(jo, "horseman_name");
            animal.riderFirstName = getString(jo, "horseman_vorname");
            animal.riderZipcode = getString(jo, "horseman_plz");
            animal.riderCity = getString(jo, "horseman_ort");
            animal.riderStreet = getString(jo, "horseman_strasse");
            animal.riderCountry = getString(jo, "horseman_land");
            animal.riderPhone = getString(jo, "horseman_telefon");
            animal.riderEmail = getString(jo, "horseman_email");
            animal.riderWebsite = getString(jo, "horseman_homepage");
        } catch (Exception e) {
            e.printStackTrace();
        }        
        
        return animal;
    }

    /**
     * Reads the image and video counts with request type 18, and returns (0, 0) directly when no
     * account is stored. Both counts start at -1, and any count still -1 at the end becomes 0, so
     * the pair never holds -1. For example, if pic_count reads 5 and the video read then throws,
     * the result is (5, 0).
     */
    @Override
    public Pair<Integer, Integer> fetchAnimalImageAndVideoCounts(final Context context, final int id) {
        int imageCount = -1;
        int videoCount = -1;
        
        try {
            String url = APIURL;
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return new Pair<Integer, Integer>(0, 0);
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String s = url + "?apikey=" + WDAPIKEY + "&requesttype=18&horseID=" + id + "&user_email=" + sUsername + "&user_pass=" + sPassword;
            // Only the bare endpoint is logged; the query string holding the credentials is not.
            Log.i("fetchAnimalImageAndVideoCounts", "content: "  + url);
            String buffer = httpGET(s);
            JSONObject jo = new JSONObject(buffer);
            imageCount = getInt(jo, "pic_count");
            videoCount = getInt(jo, "video_count");          
        } catch (Exception e) {
            e.printStackTrace();
        }    
        
        if (imageCount == -1) imageCount = 0;
        if (videoCount == -1) videoCount = 0;
        return new Pair<Integer, Integer>(imageCount, videoCount); 
    }

    /**
     * Loads one page of news with request type 10. Returns null without an account or when the GET
     * throws, and a partial list on a parse error. All fields, including contact_id and time, are
     * kept as strings.
     */
    @Override
    public List<News> fetchNews(Context context, final int offset) {
        List<News> newsList = null;  
        String url = APIURL;
        try {
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return null;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=10&user_email=" + sUsername + "&user_pass=" + sPassword + "&offset=" + offset);
            newsList = new Vector<News>();
            JSONArray ja = new JSONArray(buffer);
            for (int i =0 ;i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                News news = new News();
                news.contactId = getString(jo, "contact_id");
                news.contactName = getString(jo, "contact_name");
                // News items take their imageURL from the hash key, not from the pfad key the
                // other records use.
                news.imageURL = getString(jo, "hash");                                
                news.refIds = getString(jo, "ref_id");
                news.refNames = getString(jo, "ref_name");
                news.timestamp = getString(jo, "time");
                news.type = getString(jo, "type");
                news.sex = getString(jo, "geschlecht");
                newsList.add(news);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }       
        
        return newsList;
    }
    
    /**
     * Only builds the GET URL for request type 13, without sending it; imageNo is passed as offset
     * to pick which image. Returns an empty string without an account. Otherwise the URL carries
     * the credentials.
     */
    @Override
    public String createFetchAnimalImageURL(final Context context, final int id, final int imageNo) {
        String url = APIURL;
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return "";
        String sUsername = Uri.encode(aad.first);
        String sPassword = aad.second;
        return url + "?apikey=" + WDAPIKEY + "&requesttype=13&horseID=" + id + "&user_email=" + sUsername + "&user_pass=" + sPassword + "&offset=" + imageNo;
    }

    /**
     * Sends the URL built by createFetchAnimalImageURL and returns the pfad value from the reply
     * object. Returns null on any failure, including a reply that is not valid JSON.
     */
    @Override
    public String fetchAnimalImageURL(final Context context, final int id, final int imageNo) {
        String imageURL = null;
        
        try {
            String s = createFetchAnimalImageURL(context, id, imageNo);
            String buffer = httpGET(s);
            // Logs the reply body, which holds the image path, not the request URL.
            Log.i("fetchAnimalImageURL", "content: "  + buffer);
            JSONObject jo = new JSONObject(buffer);
            imageURL = getString(jo, "pfad");
        } catch (Exception e) {
            e.printStackTrace();
        }    
        
        return imageURL;
    }

    /**
     * Same as createFetchAnimalImageURL but with request type 19, with videoNo sent as offset.
     */
    @Override
    public String createFetchAnimalVideoURL(final Context context, final int id, final int videoNo) {
        String url = APIURL;
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return "";
        String sUsername = Uri.encode(aad.first);
        String sPassword = aad.second;
        return url + "?apikey=" + WDAPIKEY + "&requesttype=19&horseID=" + id + "&user_email=" + sUsername + "&user_pass=" + sPassword + "&offset=" + videoNo;
    }
    
    /**
     * Sends the URL from createFetchAnimalVideoURL and returns pfad from the reply; returns null
     * on any failure. Unlike the image variant, it logs nothing.
     */
    @Override
    public String fetchAnimalVideoURL(final Context context, final int id, final int videoNo) {
        String videoURL = null;
        
        try {
            String s = createFetchAnimalVideoURL(context, id, videoNo); 
            String buffer = httpGET(s);
            JSONObject jo = new JSONObject(buffer);
            videoURL = getString(jo, "pfad");
        } catch (Exception e) {
            e.printStackTrace();
        }    
        
        return videoURL;
    }

    /**
     * Lists short breeding records for an animal with request type 21, sending the id as dogID.
     * Returns an empty list, never null, without an account or on failure. Each element becomes a
     * BreedQuickInfo built from ID, zwinger and decktag.
     */
    public List<BreedQuickInfo> fetchBreedQuickInfos(Context context, int animalID) {
        ArrayList<BreedQuickInfo> breeds = new ArrayList<BreedQuickInfo>();
        
        try {
            String url = APIURL;
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return breeds;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=21&dogID=" + animalID + "&user_email=" + sUsername + "&user_pass=" + sPassword);
            JSONArray ja = new JSONArray(buffer);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                breeds.add(new BreedQuickInfo(getInt(jo, "ID"), getString(jo, "zwinger"), getString(jo, "decktag")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }        
        
        return breeds;
    }

    /**
     * Loads one breeding record with request type 20 and zuchtID. The reply is one object holding
     * the father under v-prefixed keys, the mother under m-prefixed keys, and the litter's own
     * unprefixed keys. Returns null without an account.
     */
    public Breed fetchBreed(Context context, int breedID) {
        Breed breed = null;
        
        try {
            String url = APIURL;
            Pair<String, String> aad = Utils.getAccountData(context);
            if (aad == null) return null;
            String sUsername = Uri.encode(aad.first);
            String sPassword = aad.second;
            String buffer = httpGET(url + "?apikey=" + WDAPIKEY + "&requesttype=20&zuchtID=" + breedID + "&user_email=" + sUsername + "&user_pass=" + sPassword);
            JSONObject jo = new JSONObject(buffer);
            breed = new Breed();
            breed.idFather = getInt(jo, "vID");
            breed.nameFather = getString(jo, "vname");
            breed.raceFather = getString(jo, "vRassenname");
            breed.dayOfBirthFather = getString(jo, "vwurftag");
            breed.weightFather = getString(jo, "vgewicht");
            breed.heightFather = getString(jo, "vgroesse");
            breed.sexFather = getString(jo, "vgeschlecht");
            // The book number joins the abbreviation and the number with a space, so "ABC" and
            // "123" become "ABC 123".
            breed.breedBookNrFather = getString(jo, "vzbnr_kuerzel") + " " + getString(jo, "vzuchtbuchnr");
            breed.breedingAssociationFather = getString(jo, "vzuchtverband");            
            breed.showRatingFather = getString(jo, "vschaubewertung");
            breed.achievementFather = getString(jo, "vergebnis");
            breed.trainingDegreeFather = getString(jo, "vausbildungskennzeichen");
            breed.healthFather = getString(jo, "vgesundheitsergebnis");
            breed.imageURLFather = getString(jo, "vater_bild");            
            breed.ownerIdFather = getInt(jo, "vpID");
            breed.ownerNameFather = getString(jo, "vplname");
            
            breed.idMother = getInt(jo, "mID");
            breed.nameMother = getString(jo, "mname");
            breed.raceMother = getString(jo, "mRassenname");
            breed.dayOfBirthMother = getString(jo, "mwurftag");
            breed.weightMother = getString(jo, "mgewicht");
            breed.heightMother = getString(jo, "mgroesse");
            breed.sexMother = getString(jo, "mgeschlecht");
            breed.breedBookNrMother = getString(jo, "mzbnr_kuerzel") + " " + getString(jo, "mzuchtbuchnr");
            breed.breedingAssociationMother = getString(jo, "mzuchtverband");            
            breed.showRatingMother = getString(jo, "mschaubewertung");
            breed.achievementMother = getString(jo, "mergebnis");
            breed.trainingDegreeMother = getString(jo, "mausbildungskennzeichen");
            breed.healthMother = getString(jo, "mgesundheitsergebnis");
            breed.imageURLMother = getString(jo, "mutter_bild");
            breed.ownerIdMother = getInt(jo, "mpID");
            breed.ownerNameMother = getString(jo, "mplname");            
            
            // The remaining keys have no v or m prefix and describe the breeding itself and its
            // contact.
            breed.breeder = getString(jo, "zwinger");
            breed.breederImageURL = getString(jo, "zuechter_bild");
            breed.contactName = getString(jo, "ansprechpartner");
            breed.contactId = getInt(jo, "ansprechpersonpID");
            breed.dayOfBirth = getString(jo, "wurftag");
            breed.dayOfMating  = getString(jo, "decktag");
            breed.numberOfLitter = getString(jo, "wurfanzahl");
            breed.phone  = getString(jo, "telefonnummer");
            breed.mobilePhone = getString(jo, "telefonnummer");
            breed.email = getString(jo, "email");
            breed.website = getString(jo, "zuhp");
            breed.street = getString(jo, "strasse");
            breed.zipcode = getString(jo, "plz");
            breed.city = getString(jo, "ort");
            breed.land = getString(jo, "land");
        } catch (Exception e) {
            e.printStackTrace();
        }        
        
        return breed;
    }
    
    /**
     * Uploads a local file for an animal as a multipart POST through Apache HttpClient: request
     * type 14 when image is true, 17 otherwise. Credentials and a timestamp go in the query, and
     * the file goes in a part named datei. Returns false without an account or on any Throwable,
     * and true once the reply has been read, whatever it contains.
     */
    public boolean uploadFile(Context context, int horseID, boolean image, AnimalDetailsActivity.UploadTask uploadTask, String existingFileName) {
        // fnHash is the current time with one-second resolution, so two uploads started in the
        // same second send the same value.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss");
        Date today = new Date();
        String now = df.format(today);
        
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return false;
        String sUsername = Uri.encode(aad.first);
        String sPassword = aad.second;
        String url;
        if(image){
            url = APIURL
                    + "?apikey="
                    + WDAPIKEY
                    + "&requesttype=14&horseID="
                    + horseID
                    + "&user_email="
                    + sUsername
                    + "&user_pass="
                    + sPassword
                    + "&fnHash=" + now;
                    
        }else{
            url = APIURL
                    + "?apikey="
                    + WDAPIKEY
                    + "&requesttype=17&horseID="
                    + horseID
                    + "&user_email="
                    + sUsername
                    + "&user_pass="
                    + sPassword
                    + "&fnHash=" + now;
                    
            
        }

        try {
            // A new client is created for every upload; nothing is shared between calls.
            final HttpClient client = new DefaultHttpClient();
            final HttpPost request = new HttpPost(url);
            final MultipartEntity entity = new MultipartEntity();
            String name = "datei";

            File f = new File(existingFileName); 
            FileBody data = new FileBody(f);
            entity.addPart(name, data);
    
            // set the request's entity to the multipart post data
            request.setEntity(entity);    

            final StringBuffer sb = new StringBuffer();

            // now post the request and read the response back
            final HttpEntity responseEntity = client.execute(request).getEntity();
            final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(responseEntity
                                            .getContent()));

            String line = "";

            // The loop first appends the empty starting value, then keeps reading lines until
            // readLine returns null at the end of the stream.
            while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
            }
            Log.i("UploadLog","Upload... done "+ line);
            reader.close();

        } catch (Throwable ex) {
            Log.e("Debug MultipartEntity", "error: " + ex.getMessage(), ex);
            return false;
        }
       
        return true;
    }

    /**
     * Performs the same upload through HttpURLConnection with a hand-built multipart body, and
     * reports percentage progress to uploadTask after each chunk. Only MalformedURLException and
     * IOException return false; other runtime exceptions reach the caller.
     */
    public boolean uploadFileOld(Context context, int horseID, boolean image, AnimalDetailsActivity.UploadTask uploadTask, String existingFileName) {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss");
        Date today = new Date();        
        String now = df.format(today);             
        
        Pair<String, String> aad = Utils.getAccountData(context);
        if (aad == null) return false;
        String sUsername = Uri.encode(aad.first);
        String sPassword = aad.second;        
        // Builds the same query as uploadFile, with request type 14 or 17, but writes the endpoint
        // out in full instead of using APIURL.
        String urlServer = image ? "http://www.horse-portal.example/iphone/iphone_v2.0.php?apikey="+ WDAPIKEY + "&requesttype=14&horseID=" + horseID + "&user_email=" + sUsername + "&user_pass=" + sPassword + "&fnHash=" + now : "http://www.horse-portal.example/iphone/iphone_v2.0.php?apikey="+ WDAPIKEY + "&requesttype=17&horseID=" + horseID + "&user_email=" + sUsername + "&user_pass=" + sPassword + "&fnHash=" + now;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The same boundary value must appear in the Content-Type header and in the delimiter
        // lines written below, or the server cannot split the body into parts.
        String boundary = "WDSeparator";
        int bytesRead, bytesAvailable, bufferSize;
        // 2048 * 64 = 131072 bytes: the upper limit for each read and the chunk length of the
        // streamed request.
        int maxBufferSize=2048 * 64;
        
        try
        {
           FileInputStream fileInputStream = new FileInputStream( new File(existingFileName) );
           
           URL url = new URL(urlServer);
           HttpURLConnection conn = (HttpURLConnection) url.openConnection();
           conn.setDoInput(true);
           conn.setDoOutput(true);
           conn.setUseCaches(false);
           
           // Chunked streaming sends the body while it is being written, so the whole file is
           // never held in memory.
           conn.setChunkedStreamingMode(maxBufferSize);
           conn.setRequestMethod("POST");
           
           conn.setRequestProperty("Connection", "Keep-Alive");
           conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
           
           DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
           // Multipart framing: the opening delimiter line, then the part header, an empty line,
           // and then the raw file bytes.
           outputStream.writeBytes(twoHyphens + boundary + lineEnd);
           outputStream.writeBytes("Content-Disposition: form-data; name=\"datei\";filename=\"unknown\"" + lineEnd + lineEnd);           
           
           //get file size
           bytesAvailable = fileInputStream.available();
           // Each read asks for the smaller of the available bytes and 131072; for example, 300000
           // available bytes give 131072.
           bufferSize = (Math.min(bytesAvailable, maxBufferSize));
           Log.i("bytesAvailable", " " + bytesAvailable);
           File f = new File(existingFileName);
           long fileSize = f.length();
           long totalSended = 0;
           byte[] buffer = new byte[bufferSize];

           // For an empty file, available() is 0, so read asks for zero bytes and returns 0; the
           // loop is then skipped and fileSize is never used as a divisor.
           bytesRead = fileInputStream.read(buffer, 0, bufferSize);
           totalSended += bytesRead;
           
           while (bytesRead > 0)
           {
              outputStream.write(buffer, 0, bufferSize);
              outputStream.flush();
              
              // Progress is bytes read so far over the file length: for 300000 bytes, the first
              // chunk gives 100 * 131072 / 300000 = 43 and the second gives 87. totalSended is a
              // long, so the product does not overflow for large files.
              int percentage = (int) (100 * totalSended / fileSize);
              // The callback runs on the thread that executes this method, after each chunk has
              // been flushed.
              uploadTask.publishProgressFromNonUIThread(percentage);
              
              Log.i("bytesRead", " " + bufferSize);
              bytesAvailable = fileInputStream.available();
              bufferSize = (Math.min(bytesAvailable, maxBufferSize));
              bytesRead = fileInputStream.read(buffer, 0, bufferSize);
              totalSended += bytesRead;
           }
           
           //write the end flag
           outputStream.writeBytes(lineEnd);
           // The closing delimiter has two hyphens on both sides of the boundary, which ends the
           // multipart body.
           outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
           outputStream.flush();
           outputStream.close();
           fileInputStream.close();
           // getResponseCode waits for the server's reply, so the upload is complete before
           // disconnect; the code itself is not checked, so any HTTP status returns true.
           conn.getResponseCode();
           conn.disconnect();
           Log.e("Debug", "File is written send done");
        }
        catch (MalformedURLException e)
        {
           Log.e("Debug MalformedURLException", "error: " + e.getMessage(), e);
           return false;
        }
        catch (IOException e)
        {
           Log.e("Debug IOException", "error: " + e.getMessage(), e);
           return false;
        }
       
        return true;
    }

    
}
