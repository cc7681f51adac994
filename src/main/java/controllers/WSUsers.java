/*
 * Play controller for user and group management, token issuing and two application-wide switches.
 * Each action reads the host context and the acting user from request attributes set by the
 * authentication action named in its @With annotation. Most actions build a DAO or service for
 * that host from an injected factory, apply the change, and then send an audit log whose text
 * comes from the localized messages. Editing or deleting a group also rewrites the group copies
 * stored on each affected user, so groups and users stay consistent only through these methods.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.LicenceResult;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.ACTION_RIGHT;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;

import controllers.authentication.APIKeyOrBasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.TokenAuthenticationAction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import models.request.response.TokenResponse;

import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSUsers extends Controller {

  /**
   * Factories are held, not DAOs, because every DAO or service is created per request from that
   * request's HostContext, so one controller instance serves any host.
   */
  private final UserDAOFactory userDAOFactory;
  private final GroupDAOFactory groupDAOFactory;
  private final AppInformationDAOFactory appInformationDAOFactory;
  private final IDMSServiceFactory dmsServiceFactory;
  private final ILogServiceFactory logServiceFactory;
  private final IMessagesI18nFactory messagesI18nFactory;

  @Inject
  public WSUsers(
    UserDAOFactory pUserDAOFactory,
    GroupDAOFactory pGroupDAOFactory,
    AppInformationDAOFactory pAppInformationDAOFactory,
    IDMSServiceFactory pIDMSServiceFactory,
    ILogServiceFactory pLogServiceFactory,
    IMessagesI18nFactory pMessagesI18nFactory
  ) {
    this.userDAOFactory = pUserDAOFactory;
    this.groupDAOFactory = pGroupDAOFactory;
    this.dmsServiceFactory = pIDMSServiceFactory;
    this.logServiceFactory = pLogServiceFactory;
    this.appInformationDAOFactory = pAppInformationDAOFactory;
    this.messagesI18nFactory = pMessagesI18nFactory;
  }

  @With(TokenAuthenticationAction.class)
  public Result getUser(Http.Request request) {
    // Returns the user object the token action already resolved and stored in the request, with no
    // database lookup.
    return Action.ok(Json.toJson(request.attrs().get(OBAttrs.USER)));
  }

  @With(APIKeyOrBasicAuthenticationAction.class)
  public Result getTokenAuthentication(Http.Request request) {
    // The token lifetime comes from host configuration in minutes; for example, a configured 30
    // gives a Duration of 30 minutes.
    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    OBUser user = request.attrs().get(OBAttrs.USER);
    String token = hostContext
      .getAuthenticationContext()
      .getTokenAuthentication(
        user,
        Duration.ofMinutes(
          hostContext
            .getHostConfiguration()
            .getClientRegisteredTimeoutInMinutes()
        )
      );
    // A null token means no token could be issued, which is the only path to the 500 response.
    if (token != null) {
      // Registers this token as a connected client against the licence; any result other than OK
      // is returned to the caller as its enum name inside a 403 body.
      LicenceResult result = hostContext
        .getAuthenticationContext()
        .increaseNbClient(token, user);
      if (result == LicenceResult.OK) {
        // The registered element supplies the session id. If the licence result is OK but no
        // element is found, the 403 below carries the name OK.
        ElementRegistred clientR = hostContext
          .getAuthenticationContext()
          .getUserAlreadyConnected(token);
        if (clientR != null) {
          return Action.ok(
            Json.toJson(
              new TokenResponse(token, user, clientR.getSessionID(), null)
            )
          );
        }
      }
      return Action.forbidden(
        Json.toJson(new TokenResponse(null, user, null, result.name()))
      );
    }
    return Action.internalServerError("Can't generated token");
  }

  @With(TokenAuthenticationAction.class)
  public Result getUsers(Http.Request request) {
    // Serializes the whole collection for this host.
    return Action.ok(
      Json.toJson(
        userDAOFactory
          .create(request.attrs().get(OBAttrs.OB_CONTEXT))
          .getAll()
      )
    );
  }

  @With(TokenAuthenticationAction.class)
  public Result getUserByID(Http.Request request, String userID) {
    // The id is passed to the DAO as the raw path string.
    return Action.ok(
      Json.toJson(
        userDAOFactory
          .create(request.attrs().get(OBAttrs.OB_CONTEXT))
          .getByID(userID)
      )
    );
  }

  @With(TokenAuthenticationAction.class)
  public Result getUserTypes(Http.Request request) {
    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    // CaptureUser is always offered. DMSUser is offered only when the DMS connection check
    // succeeds at call time. Simple class names serve as type identifiers for the client.
    List<String> types = new ArrayList<>();
    types.add(CaptureUser.class.getSimpleName());
    IDMSService dmsService = dmsServiceFactory.create(hostContext);
    if (dmsService.checkConnexion()) {
      types.add(DMSUser.class.getSimpleName());
    }
    return Action.ok(Json.toJson(types));
  }

  @With(TokenAuthenticationAction.class)
  public Result getGroups(Http.Request request) {
    return Action.ok(
      Json.toJson(
        groupDAOFactory
          .create(request.attrs().get(OBAttrs.OB_CONTEXT))
          .getAll()
      )
    );
  }

  @With(TokenAuthenticationAction.class)
  public Result editGroup(Http.Request request) {
    JsonNode json = request.body().asJson();
    OBUser user = request.attrs().get(OBAttrs.USER);
    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);

    // Expects a body shaped like {"group": {...}, "users": ["<hex id>", ...]}; a null body or a
    // missing group ends in the BAD JSON response.
    if ((json != null) && !json.toString().isEmpty()) {
      Group group = Json.fromJson(json.get("group"), Group.class);
      String[] usersParameters = Json.fromJson(
        json.get("users"),
        String[].class
      );
      // A missing users array becomes empty and null entries are dropped. Each remaining string
      // must be a valid ObjectId hex string, or the ObjectId constructor throws. The list is
      // shrunk later, so after the member loop it holds only users who are not yet members.
      List<ObjectId> users = Arrays
        .stream(usersParameters == null ? new String[0] : usersParameters)
        .filter(Objects::nonNull)
        .map(ObjectId::new)
        .collect(Collectors.toList());
      if (group != null) {
        GroupDAO groupDAO = groupDAOFactory.create(hostContext);
        // A group without an id is treated as a creation. Creating a name that already exists
        // returns the existing group's id, with no save and no log, in the same form as a success.
        boolean addAction = group.getId() == null;
        if (addAction) {
          Group existingGroup = groupDAO.getGroupByName(group.getName());
          if (existingGroup != null) {
            return Action.ok(existingGroup.getIdString());
          }
        }

        // Saved before logging and membership updates, which all read the id from the group after
        // save.
        groupDAO.save(group);

        ILogService logService = logServiceFactory.create(hostContext);
        if (addAction) {
          logService.sendAddLog(
            new Log(
              messagesI18n.getMessage("log.message.group.add"),
              Log.ACTION.ADD,
              Log.TOPIC.GROUPS,
              group.getIdString(),
              user.getLogin()
            )
          );
        } else {
          logService.sendAddLog(
            new Log(
              messagesI18n.getMessage("log.message.group.update"),
              Log.ACTION.UPDATE,
              Log.TOPIC.GROUPS,
              group.getIdString(),
              user.getLogin()
            )
          );
        }
        UserDAO userDAO = userDAOFactory.create(hostContext);
        // Current members are the users whose stored groups include this id. Adding new members
        // also happens only inside this non-null branch.
        Iterable<OBUser> userList = userDAO.getUsersInGroup(group.getId());
        if (userList != null) {
          for (OBUser userl : userList) {
            // A current member missing from the requested list loses the group and gets a removal
            // log entry.
            if (users.stream().noneMatch(u -> u.equals(userl.getId()))) {
              userl.removeGroupById(group.getId());
              userDAO.save(userl);
              logService.sendAddLog(
                new Log(
                  messagesI18n.getMessage("log.message.remove.user.from.group") +
                  " " +
                  group.getName(),
                  Log.ACTION.UPDATE,
                  Log.TOPIC.USERS,
                  userl.getIdString(),
                  user.getLogin()
                )
              );
            } else {
              // A member who stays has the stored copy replaced by the edited group, so a renamed
              // group shows up on that user. Removing the id from users, through the
              // remove(Object) overload, keeps the loop below from adding them again.
              userl.removeGroupById(group.getId());
              userl.addGroup(group);
              users.remove(userl.getId());
              userDAO.save(userl);
            }
          }

          // Whatever ids remain are new members; an id with no matching user is skipped silently.
          // Example: requested [A, B] with current members [B, C] removes and logs C, refreshes B
          // without a log, then adds and logs A.
          for (ObjectId userId : users) {
            OBUser nUser = userDAO.getByID(userId);
            if (nUser != null) {
              nUser.addGroup(group);
              userDAO.save(nUser);
              logService.sendAddLog(
                new Log(
                  messagesI18n.getMessage("log.message.add.group.to.user") +
                  " " +
                  group.getName(),
                  Log.ACTION.UPDATE,
                  Log.TOPIC.USERS,
                  nUser.getIdString(),
                  user.getLogin()
                )
              );
            }
          }
        }
        return Action.ok(group.getIdString());
      }
    }
    return Action.internalServerError("BAD JSON : " + json);
  }

  @With(TokenAuthenticationAction.class)
  public Result deleteGroup(Http.Request request, String id) {
    OBUser user = request.attrs().get(OBAttrs.USER);
    if ((id != null) && !id.isEmpty()) {
      // The group document is deleted before it could be read, so its name for the log messages is
      // taken from the first embedded copy found on a member.
      Group group = null;
      HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
      GroupDAO groupDAO = groupDAOFactory.create(hostContext);
      // Deletion and its log happen first. The id is then parsed as an ObjectId, which must be a
      // valid hex string for the membership cleanup to run.
      groupDAO.delete(id);
      ILogService logService = logServiceFactory.create(hostContext);
      logService.sendAddLog(
        new Log(
          messagesI18n.getMessage("log.message.group.delete"),
          Log.ACTION.DELETE,
          Log.TOPIC.GROUPS,
          id,
          user.getLogin()
        )
      );
      UserDAO userDAO = userDAOFactory.create(hostContext);
      ObjectId objectId = new ObjectId(id);
      Iterable<OBUser> userList = userDAO.getUsersInGroup(objectId);
      // A null member list ends the call right after the delete.
      if (userList == null) return Action.ok("OK Without OBUser");
      for (OBUser userl : userList) {
        // Looks for the embedded copy only until one is found; the first user that carries it
        // fixes the group used for every later user.
        if (group == null) {
          List<Group> filteredGroup = userl
            .getGroups()
            .stream()
            .filter(uG -> uG.getId().equals(objectId))
            .collect(Collectors.toList());
          if (!filteredGroup.isEmpty()) {
            group = filteredGroup.get(0);
          }
        }
        // Users seen before any copy is found are left unchanged, since their update depends on
        // group being set.
        if (group != null) {
          // Keeps every group except the deleted one and stores the filtered list back on the
          // user.
          List<Group> groupUser = userl
            .getGroups()
            .stream()
            .filter(e -> !e.getId().equals(objectId))
            .collect(Collectors.toList());
          userl.setGroups(groupUser);
          userDAO.save(userl);

          logServiceFactory
            .create(hostContext)
            .sendAddLog(
              new Log(
                messagesI18n.getMessage("log.message.remove.user.from.group") +
                " " +
                group.getName(),
                Log.ACTION.UPDATE,
                Log.TOPIC.USERS,
                userl.getIdString(),
                user.getLogin()
              )
            );
        }
      }
    } else {
      return Action.internalServerError("Bad id : " + id);
    }
    return Action.ok("OK With OBUser");
  }

  @With(TokenAuthenticationAction.class)
  public Result editUser(Http.Request request) {
    JsonNode json = request.body().asJson();
    if (json == null) {
      return badRequest("Expecting Json data");
    } else {
      // Requires a non-null "user" member; an explicit JSON null still passes this check, and the
      // null user then leads to the empty 500.
      if ((json.get("user") != null) && !json.get("user").toString().equals("")) {
        OBUser user = Json.fromJson(json.get("user"), OBUser.class);
        OBUser userAction = request.attrs().get(OBAttrs.USER);
        if (user != null) {
          HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
          IMessagesI18n messagesI18n = messagesI18nFactory.create(
            hostContext
          );

          UserDAO userDAO = userDAOFactory.create(hostContext);

          // The instanceof checks rely on JSON deserialization producing the concrete user
          // subtype.
          if (user instanceof DMSUser) {
            // A new DMS user whose DMS id is already registered returns the existing record, with
            // nothing saved or logged.
            if (user.getId() == null) {
              if (((DMSUser) user).getIdDMSUser() != null) {
                DMSUser existingDMSUser = userDAO.getUsersFromIDDMS(
                  ((DMSUser) user).getIdDMSUser()
                );
                if (existingDMSUser != null) {
                  return Action.ok(Json.toJson(existingDMSUser));
                }
              }
            }
          }

          if (user instanceof CaptureUser) {
            // changePassword is applied only when a non-empty submitted value differs from the
            // stored one or no stored user exists. Resubmitting the stored value as received
            // leaves the password untouched.
            if (user.getPassword() != null && !user.getPassword().isEmpty()) {
              // Need to check if we need to changePassword
              OBUser oldUser = null;
              if (user.getId() != null) {
                oldUser = userDAO.getByID(user.getId());
              }
              if (
                oldUser == null ||
                oldUser.getPassword() == null ||
                !oldUser.getPassword().equals(user.getPassword())
              ) {
                user.changePassword(user.getPassword());
              }
            }
          }

          // Save the object
          boolean addAction = user.getId() == null;
          userDAO.save(user);

          ILogService logService = logServiceFactory.create(hostContext);
          if (addAction) {
            logService.sendAddLog(
              new Log(
                messagesI18n.getMessage("log.message.user.add"),
                Log.ACTION.ADD,
                Log.TOPIC.USERS,
                user.getIdString(),
                userAction.getLogin()
              )
            );
          } else {
            logService.sendAddLog(
              new Log(
                messagesI18n.getMessage("log.message.user.update"),
                Log.ACTION.UPDATE,
                Log.TOPIC.USERS,
                user.getIdString(),
                userAction.getLogin()
              )
            );
          }

          // Returns the user as it stands after save, including any password change applied above.
          return Action.ok(Json.toJson(user));
        } else {
          return Action.internalServerError("");
        }
      } else {
        return badRequest("Missing parameter [user]");
      }
    }
  }

  @With(APIKeyOrBasicAuthenticationAction.class)
  public Result changePassword(Http.Request request) throws OBException {
    // The body is plain text encrypted for the host's crypt context. It must decrypt to JSON
    // holding a non-null newPassword.
    String rawBody = request.body().asText();
    if ((rawBody == null) || rawBody.isEmpty()) {
      return badRequest("Expecting body data");
    } else {
      HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      OBUser user = request.attrs().get(OBAttrs.USER);
      String decryptedString = hostContext
        .getAuthenticationContext()
        .getContextCrypt()
        .decrypt(rawBody);
      JsonNode newPasswordStructure = Json.parse(decryptedString);
      if (
        (newPasswordStructure != null)
        && newPasswordStructure.hasNonNull("newPassword")
      ) {
        // Only users who are not DMS users can change a password here; the DMS check runs after
        // decryption and parsing.
        if (user instanceof DMSUser) {
          return Action.forbidden(
            "Passwords of DMS user can not be changed"
          );
        }
        IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
        UserDAO userDAO = userDAOFactory.create(hostContext);
        // Changes the password of the authenticated caller, never of a user named in the body.
        user.changePassword(
          newPasswordStructure.get("newPassword").asText()
        );
        userDAO.save(user);

        ILogService logService = logServiceFactory.create(hostContext);
        // Logs the caller as both the subject and the actor.
        logService.sendAddLog(
          new Log(
            messagesI18n.getMessage("log.message.user.change.password"),
            Log.ACTION.UPDATE,
            Log.TOPIC.USERS,
            user.getIdString(),
            user.getLogin()
          )
        );

        return Action.ok();
      } else {
        return Action.badRequest("Invalid parameters");
      }
    }
  }

  @With(TokenAuthenticationAction.class)
  public Result deleteUser(Http.Request request, String pUserID) {
    if ((pUserID != null) && !pUserID.isEmpty()) {
      OBUser user = request.attrs().get(OBAttrs.USER);
      HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
      UserDAO userDAO = userDAOFactory.create(hostContext);
      // Deletes by the raw id string, then logs the deletion whatever the DAO did; it does not
      // touch group memberships.
      userDAO.delete(pUserID);
      ILogService logService = logServiceFactory.create(hostContext);
      logService.sendAddLog(
        new Log(
          messagesI18n.getMessage("log.message.user.delete"),
          Log.ACTION.DELETE,
          Log.TOPIC.USERS,
          pUserID,
          user.getLogin()
        )
      );
      return Action.ok("OK");
    }
    return internalServerError("Can't delete clientID: " + pUserID);
  }

  @With(CheckAction.class)
  public Result checkAuthentificationActivated(Http.Request request) {
    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    AppInformationDAO appInformationDAO = appInformationDAOFactory.create(
      hostContext
    );
    AppInformation appInformation = appInformationDAO.getAppInformation();

    // Reports the stored flag as the text ACTIVATE or DEACTIVATE, the same words
    // setAuthentification accepts.
    if (appInformation.getCheckAuthentification()) return Action.ok(
      "ACTIVATE"
    );
    else return Action.ok("DEACTIVATE");
  }

  @With(CheckAction.class)
  public Result checkKeepConnexionActivated(Http.Request request) {
    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
    AppInformationDAO appInformationDAO = appInformationDAOFactory.create(
      hostContext
    );
    AppInformation appInformation = appInformationDAO.getAppInformation();

    if (appInformation.getEnableKeepConnexion()) return Action.ok(
      "ACTIVATE"
    );
    else return Action.ok("DEACTIVATE");
  }

  @With(TokenAuthenticationAction.class)
  public Result setAuthentification(Http.Request request) {
    JsonNode json = request.body().asJson();
    // path returns a missing node for an absent field, and textValue gives null for missing or
    // non-text values, so state must be a JSON string.
    String pState = json == null ? null : json.path("state").textValue();
    if (pState != null) {
      OBUser user = request.attrs().get(OBAttrs.USER);
      HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
      AppInformationDAO appInformationDAO = appInformationDAOFactory.create(
        hostContext
      );
      AppInformation appInformation = appInformationDAO.getAppInformation();

      // Only the exact string ACTIVATE turns the check on; any other text, for example activate or
      // OFF, turns it off.
      appInformation.setCheckAuthentification(pState.equals("ACTIVATE"));
      // The setting is saved before the log is sent, so a failure while logging still leaves the
      // new state stored.
      appInformationDAO.save(appInformation);

      ILogService logService = logServiceFactory.create(
        request.attrs().get(OBAttrs.OB_CONTEXT)
      );

      // The log has no target id, since the setting is application-wide rather than tied to a
      // record.
      if (pState.equals("ACTIVATE")) logService.sendAddLog(
        new Log(
          messagesI18n.getMessage("log.message.authentication.activated"),
          Log.ACTION.UPDATE,
          Log.TOPIC.APPLICATION,
          "",
          user.getLogin()
        )
      );
      else logService.sendAddLog(
        new Log(
          messagesI18n.getMessage(
            "log.message.authentication.deactivated"
          ),
          Log.ACTION.UPDATE,
          Log.TOPIC.APPLICATION,
          "",
          user.getLogin()
        )
      );

      return Action.ok("OK");
    }
    return Action.internalServerError(
      "Malformed JSON: " + json
    );
  }

  @With(TokenAuthenticationAction.class)
  public Result setKeepConnexion(Http.Request request) {
    JsonNode json = request.body().asJson();
    // Same parsing rule as setAuthentification: state must be a JSON string, or the 500 echoing
    // the body is returned.
    String pState = json == null ? null : json.path("state").textValue();
    if (pState != null) {
      OBUser user = request.attrs().get(OBAttrs.USER);
      HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
      IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
      AppInformationDAO appInformationDAO = appInformationDAOFactory.create(
        hostContext
      );
      AppInformation appInformation = appInformationDAO.getAppInformation();

      // Exact match on ACTIVATE again; every other string disables keep-connexion.
      appInformation.setEnableKeepConnexion(pState.equals("ACTIVATE"));
      appInformationDAO.save(appInformation);

      ILogService logService = logServiceFactory.create(
        request.attrs().get(OBAttrs.OB_CONTEXT)
      );
      if (pState.equals("ACTIVATE")) logService.sendAddLog(
        new Log(
          messagesI18n.getMessage("log.message.keepConnexion.activated"),
          Log.ACTION.UPDATE,
          Log.TOPIC.APPLICATION,
          "",
          user.getLogin()
        )
      );
      else logService.sendAddLog(
        new Log(
          messagesI18n.getMessage(
            "log.message.keepConnexion.deactivated"
          ),
          Log.ACTION.UPDATE,
          Log.TOPIC.APPLICATION,
          "",
          user.getLogin()
        )
      );

      return Action.ok("OK");
    }
    return Action.internalServerError(
      "Malformed JSON: " + json
    );
  }

  @With(TokenAuthenticationAction.class)
  public Result getPageRight(Http.Request request) {
    // The available page rights depend on the host's configured application mode, so two hosts in
    // different modes get different lists.
    final ApplicationMode applicationMode = request.attrs()
      .get(OBAttrs.OB_CONTEXT).getHostConfiguration()
      .getApplicationMode();
    return Action.ok(Json.toJson(PAGE_RIGHT.getRights(applicationMode)));
  }

  @With(TokenAuthenticationAction.class)
  public Result getActionRight(Http.Request request) {
    // Same mode lookup as getPageRight, feeding the action-rights list instead.
    final ApplicationMode applicationMode = request.attrs()
      .get(OBAttrs.OB_CONTEXT).getHostConfiguration()
      .getApplicationMode();
    return Action.ok(Json.toJson(ACTION_RIGHT.getRights(applicationMode)));
  }
}
