package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void aSuccessfulReplyFillsTheOperatorAndTheKnowledgebase() throws Exception {
        User user = new User("1001", "alice", "secret");
        user.login("<login><operatorId>2</operatorId><accessKey>k1</accessKey><premium>1</premium><supervisor>1</supervisor>"
                + "<operatorEmail>a@example.com</operatorEmail><operatorName>Alice</operatorName>"
                + "<operatorAvatar>avatars/2.png</operatorAvatar><status>away</status><knowledgebase>"
                + "<category><article id=\"3\" question=\"Lost?\"/></category><category name=\"Empty\"></category><category name=\"Shipping\"><article id=\"4\" question=\"How long?\"/>"
                + "<article id=\"5\" question=\"Where?\"/></category></knowledgebase>"
                + "<errorCode>0</errorCode><errorMessage>OK</errorMessage><operatorName>Later</operatorName></login>");

        assertEquals("0", user.getErrorCode());
        assertEquals("2", user.getOperatorId());
        assertEquals("k1", user.getAccessKey());
        assertTrue(user.getSupervisor());
        assertEquals("Alice", user.getOperatorName());
        assertEquals("a@example.com", user.getOperatorEmail());
        assertEquals("avatars/2.png", user.getOperatorAvatar());
        assertEquals("away", user.getOperatorStatus());
        assertEquals("{ data: [{name: 'Shipping', articles: [{id: '4',question: 'How long?'},{id: '5',question: 'Where?'}]}]}",
                user.getKnowledgebase());
    }

    @Test
    public void anErrorReplyGivesItsCodeAndMessage() throws Exception {
        User user = new User("1001", "alice", "wrong");
        user.login("<login><errorCode>1</errorCode><errorMessage>Wrong password</errorMessage></login>");

        assertEquals("1", user.getErrorCode());
        assertEquals("Wrong password", user.getErrorMessage());
        assertNull(user.getOperatorId());
        assertEquals("", user.getKnowledgebase());

        User plain = new User("1001", "bob", "x");
        plain.login("<login><supervisor>0</supervisor><errorCode>0</errorCode><errorMessage>OK</errorMessage></login>");
        assertFalse(plain.getSupervisor());
        assertEquals("online", plain.getOperatorStatus());
    }
}
