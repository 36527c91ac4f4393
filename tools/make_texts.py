#!/usr/bin/env python3
"""Writes the string tables src/main/resources/{en,fr,it,de,es}.dat (python3 stdlib only).

Format (read by unnamed.TextFont.loadData): UTF-8, one "id=text" a line, split at the first '=';
escapes \\n (newline) and \\\\ (backslash); '#' lines and blank lines are skipped; {0}..{9} are
argument slots ({4} = MIDlet version, {5} = the chosen rating). Ids that no code or menu record
reads are left out (they read as ""). U+00A0 (no-break space) is used in French before : ! ?
Run from anywhere: python3 tools/make_texts.py  (it also checks glyph coverage and a few widths)
"""
import os
import re
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import make_fonts  # noqa: E402

RES = make_fonts.RES
NB = '\u00a0'
LANGS = ['en', 'fr', 'it', 'de', 'es']

# id: (en, fr, it, de, es)
TEXTS = {
    0: ('OK', 'OK', 'OK', 'OK', 'OK'),
    1: ('Sound: off', 'Son' + NB + ': non', 'Audio: no', 'Ton: aus', 'Sonido: no'),
    2: ('Sound: on', 'Son' + NB + ': oui', 'Audio: sì', 'Ton: an', 'Sonido: sí'),
    10: ('Thank you for rating this game! Your rating: {5}',
         "Merci d'avoir noté ce jeu" + NB + '! Ta note' + NB + ': {5}',
         'Grazie per aver votato questo gioco! Il tuo voto: {5}',
         'Danke für deine Bewertung! Deine Note: {5}',
         '¡Gracias por valorar este juego! Tu nota: {5}'),
    11: ('The game now closes to open the catalog. See you soon!',
         'Le jeu se ferme pour ouvrir le catalogue. À bientôt' + NB + '!',
         'Il gioco si chiude per aprire il catalogo. A presto!',
         'Das Spiel wird beendet, um den Katalog zu öffnen. Bis bald!',
         'El juego se cierra para abrir el catálogo. ¡Hasta pronto!'),
    13: ('Back', 'Retour', 'Indietro', 'Zurück', 'Atrás'),
    14: ('Game paused.\nPress any key to continue.',
         'Jeu en pause.\nAppuie sur une touche pour continuer.',
         'Gioco in pausa.\nPremi un tasto per continuare.',
         'Spiel pausiert.\nDrücke eine Taste, um weiterzuspielen.',
         'Juego en pausa.\nPulsa una tecla para continuar.'),
    16: ('Paused', 'Pause', 'Pausa', 'Pause', 'Pausa'),
    17: ('No', 'Non', 'No', 'Nein', 'No'),
    18: ('Yes', 'Oui', 'Sì', 'Ja', 'Sí'),
    20: ('Continue', 'Continuer', 'Continua', 'Weiter', 'Continuar'),
    22: ('High scores', 'Meilleurs scores', 'Punteggi migliori', 'Bestenliste', 'Récords'),
    28: ('Press any key', 'Appuie sur une touche', 'Premi un tasto', 'Drücke eine Taste', 'Pulsa una tecla'),
    29: ('New game', 'Nouvelle partie', 'Nuova partita', 'Neues Spiel', 'Nueva partida'),
    30: ('Select level', 'Choisir le niveau', 'Scegli il livello', 'Level wählen', 'Elegir nivel'),
    31: ('Enter code', 'Entrer un code', 'Inserisci codice', 'Code eingeben', 'Introducir código'),
    32: ('Online', 'En ligne', 'Online', 'Online', 'En línea'),
    33: ('Options', 'Options', 'Opzioni', 'Optionen', 'Opciones'),
    34: ('Help', 'Aide', 'Aiuto', 'Hilfe', 'Ayuda'),
    35: ('Swap two neighbouring gems to line up three or more of the same kind.\n'
         'Every cell where gems are cleared turns to gold. Turn all cells to gold before the time runs out.\n'
         'Move with the arrow keys, select with 5.\n'
         'Some gems are stuck in dirt or buried: match them to set them free. Marked cells must be cleared too. '
         'Clear cursed gems quickly.\n'
         'Match a bonus gem to win a bonus. To use it, put the cursor on a gem and press the left soft key: '
         'the gem blows up.\n'
         'The time left at the end of a level gives a time bonus, and every 50000 points give an extra attempt. '
         'When the time runs out or no move is left, you lose an attempt.\n'
         'The right soft key pauses the game.',
         'Échange deux gemmes voisines pour aligner trois gemmes identiques ou plus.\n'
         'Chaque case où des gemmes disparaissent devient dorée. Dore toutes les cases avant la fin du temps.\n'
         'Déplace-toi avec les flèches, valide avec 5.\n'
         'Certaines gemmes sont prises dans la boue ou enterrées' + NB + ': aligne-les pour les libérer. '
         'Les cases marquées doivent aussi être vidées. Élimine vite les gemmes maudites.\n'
         "Aligne une gemme bonus pour gagner un bonus. Pour l'utiliser, place le curseur sur une gemme et appuie "
         'sur la touche gauche' + NB + ': la gemme explose.\n'
         "Le temps restant à la fin d'un niveau donne un bonus de temps, et chaque tranche de 50000 points donne "
         "un essai en plus. Quand le temps est écoulé ou qu'il n'y a plus de coups, tu perds un essai.\n"
         'La touche droite met le jeu en pause.',
         'Scambia due gemme vicine per allineare tre o più gemme uguali.\n'
         "Ogni casella in cui spariscono delle gemme diventa d'oro. "
         "Trasforma tutte le caselle in oro prima che scada il tempo.\n"
         'Muoviti con le frecce, conferma con 5.\n'
         'Alcune gemme sono nel fango o sepolte: allineale per liberarle. Anche le caselle segnate vanno liberate. '
         'Elimina in fretta le gemme maledette.\n'
         'Allinea una gemma bonus per vincere un bonus. Per usarlo, metti il cursore su una gemma e premi il tasto '
         'sinistro: la gemma esplode.\n'
         'Il tempo rimasto alla fine di un livello dà un bonus tempo, e ogni 50000 punti danno un tentativo extra. '
         'Quando il tempo scade o non ci sono più mosse, perdi un tentativo.\n'
         'Il tasto destro mette in pausa il gioco.',
         'Tausche zwei benachbarte Steine, um drei oder mehr gleiche in eine Reihe zu bringen.\n'
         'Jedes Feld, auf dem Steine verschwinden, wird golden. '
         'Mache alle Felder golden, bevor die Zeit abläuft.\n'
         'Bewege dich mit den Pfeiltasten, wähle mit 5.\n'
         'Manche Steine stecken im Schmutz oder sind vergraben: Reihe sie ein, um sie zu befreien. '
         'Auch markierte Felder müssen geräumt werden. Räume verfluchte Steine schnell ab.\n'
         'Reihe einen Bonusstein ein, um einen Bonus zu gewinnen. Setze den Cursor auf einen Stein und drücke '
         'die linke Taste: Der Stein explodiert.\n'
         'Die übrige Zeit am Ende eines Levels gibt einen Zeitbonus, und alle 50000 Punkte gibt es einen '
         'Extra-Versuch. Läuft die Zeit ab oder ist kein Zug mehr möglich, verlierst du einen Versuch.\n'
         'Die rechte Taste hält das Spiel an.',
         'Intercambia dos gemas vecinas para alinear tres o más iguales.\n'
         'Cada casilla donde desaparecen gemas se vuelve de oro. '
         'Convierte todas las casillas en oro antes de que se acabe el tiempo.\n'
         'Muévete con las flechas y elige con 5.\n'
         'Algunas gemas están en el barro o enterradas: combínalas para liberarlas. '
         'Las casillas marcadas también deben vaciarse. Elimina rápido las gemas malditas.\n'
         'Combina una gema bonus para ganar un bonus. Para usarlo, pon el cursor sobre una gema y pulsa la tecla '
         'izquierda: la gema explota.\n'
         'El tiempo que queda al final de un nivel da un bonus de tiempo, y cada 50000 puntos dan un intento extra. '
         'Si se acaba el tiempo o no quedan jugadas, pierdes un intento.\n'
         'La tecla derecha pone el juego en pausa.'),
    36: ('About', 'À propos', 'Info', 'Über', 'Acerca de'),
    37: ('Match-three puzzle game\nVersion {4}\n\nPlaceholder texts and graphics.',
         'Jeu de puzzle à trois gemmes\nVersion {4}\n\nTextes et graphismes provisoires.',
         'Gioco di puzzle a tre gemme\nVersione {4}\n\nTesti e grafica provvisori.',
         'Drei-gewinnt-Puzzlespiel\nVersion {4}\n\nVorläufige Texte und Grafiken.',
         'Juego de puzle de tres gemas\nVersión {4}\n\nTextos y gráficos provisionales.'),
    38: ('More games', 'Plus de jeux', 'Altri giochi', 'Mehr Spiele', 'Más juegos'),
    39: ('Exit', 'Quitter', 'Esci', 'Beenden', 'Salir'),
    40: ('Enable sound?', 'Activer le son' + NB + '?', "Attivare l'audio?", 'Ton einschalten?', '¿Activar el sonido?'),
    41: ('Language', 'Langue', 'Lingua', 'Sprache', 'Idioma'),
    42: ('Volume', 'Volume', 'Volume', 'Lautstärke', 'Volumen'),
    43: ('Resume', 'Reprendre', 'Riprendi', 'Fortsetzen', 'Reanudar'),
    44: ('Main menu', 'Menu principal', 'Menu principale', 'Hauptmenü', 'Menú principal'),
    45: ('Level', 'Niveau', 'Livello', 'Level', 'Nivel'),
    46: ('World', 'Monde', 'Mondo', 'Welt', 'Mundo'),
    47: ('Enter your name', 'Entre ton nom', 'Inserisci il tuo nome', 'Gib deinen Namen ein', 'Escribe tu nombre'),
    48: ('Ranking', 'Classement', 'Classifica', 'Rangliste', 'Clasificación'),
    49: ('Rate this game', 'Noter ce jeu', 'Vota questo gioco', 'Spiel bewerten', 'Valorar este juego'),
    50: ('Recommend to a friend', 'Recommander à un ami', 'Consiglia a un amico', 'Einem Freund empfehlen',
         'Recomendar a un amigo'),
    51: ('Game lobby', 'Salon de jeu', 'Sala giochi', 'Spielelobby', 'Sala de juegos'),
    52: ('Change player', 'Changer de joueur', 'Cambia giocatore', 'Spieler wechseln', 'Cambiar jugador'),
    53: ('Log in / Register', 'Connexion / Inscription', 'Accedi / Registrati', 'Anmelden / Registrieren',
         'Entrar / Registrarse'),
    54: ('Play as guest', 'Jouer en invité', 'Gioca come ospite', 'Als Gast spielen', 'Jugar como invitado'),
    65: ('Could not log in. You play as a guest.', 'Connexion impossible. Tu joues en invité.',
         'Accesso non riuscito. Giochi come ospite.', 'Anmeldung fehlgeschlagen. Du spielst als Gast.',
         'No se pudo entrar. Juegas como invitado.'),
    66: ('The recommendation could not be sent.', "La recommandation n'a pas pu être envoyée.",
         'Non è stato possibile inviare il consiglio.', 'Die Empfehlung konnte nicht gesendet werden.',
         'No se pudo enviar la recomendación.'),
    67: ('Your recommendation was sent. Thank you!', 'Ta recommandation a été envoyée. Merci' + NB + '!',
         'Il tuo consiglio è stato inviato. Grazie!', 'Deine Empfehlung wurde gesendet. Danke!',
         'Tu recomendación se ha enviado. ¡Gracias!'),
    68: ('This name is already taken.', 'Ce nom est déjà pris.', 'Questo nome è già in uso.',
         'Dieser Name ist schon vergeben.', 'Este nombre ya está en uso.'),
    69: ('Wrong name or password.', 'Nom ou mot de passe incorrect.', 'Nome o password errati.',
         'Falscher Name oder falsches Passwort.', 'Nombre o contraseña incorrectos.'),
    70: ('This name is not valid.', "Ce nom n'est pas valide.", 'Questo nome non è valido.',
         'Dieser Name ist ungültig.', 'Este nombre no es válido.'),
    71: ('This password is not valid.', "Ce mot de passe n'est pas valide.", 'Questa password non è valida.',
         'Dieses Passwort ist ungültig.', 'Esta contraseña no es válida.'),
    72: ('You are registered. Welcome!', 'Tu es inscrit. Bienvenue' + NB + '!', 'Sei registrato. Benvenuto!',
         'Du bist registriert. Willkommen!', 'Ya estás registrado. ¡Bienvenido!'),
    73: ('Your rating could not be sent. Please try again later.',
         "Ta note n'a pas pu être envoyée. Réessaie plus tard.",
         'Il tuo voto non è stato inviato. Riprova più tardi.',
         'Deine Bewertung konnte nicht gesendet werden. Versuche es später noch einmal.',
         'No se pudo enviar tu valoración. Inténtalo más tarde.'),
    75: ('Connecting...\nPlease wait.', 'Connexion...\nPatiente un instant.', 'Connessione...\nAttendi.',
         'Verbindung...\nBitte warten.', 'Conectando...\nEspera un momento.'),
    78: ('Name', 'Nom', 'Nome', 'Name', 'Nombre'),
    79: ('Welcome', 'Bienvenue', 'Benvenuto', 'Willkommen', 'Bienvenido'),
    81: ('Password', 'Mot de passe', 'Password', 'Passwort', 'Contraseña'),
    82: ('No scores yet.', "Aucun score pour l'instant.", 'Ancora nessun punteggio.', 'Noch keine Punkte.',
         'Aún no hay puntuaciones.'),
    84: ('Your score could not be sent. It will be sent next time.',
         "Ton score n'a pas pu être envoyé. Il le sera la prochaine fois.",
         'Il tuo punteggio non è stato inviato. Verrà inviato la prossima volta.',
         'Deine Punkte konnten nicht gesendet werden. Sie werden beim nächsten Mal gesendet.',
         'No se pudo enviar tu puntuación. Se enviará la próxima vez.'),
    85: ('Your score was sent.', 'Ton score a été envoyé.', 'Il tuo punteggio è stato inviato.',
         'Deine Punkte wurden gesendet.', 'Tu puntuación se ha enviado.'),
    86: ('The game could not be saved: the memory is full. Free some memory to keep your progress.\n'
         'Press OK to continue.',
         "La partie n'a pas pu être sauvegardée" + NB + ': la mémoire est pleine. '
         'Libère de la mémoire pour garder ta progression.\nAppuie sur OK pour continuer.',
         'La partita non è stata salvata: la memoria è piena. '
         "Libera un po' di memoria per conservare i progressi.\nPremi OK per continuare.",
         'Das Spiel konnte nicht gespeichert werden: Der Speicher ist voll. '
         'Gib Speicher frei, um deinen Fortschritt zu behalten.\nDrücke OK, um fortzufahren.',
         'No se pudo guardar la partida: la memoria está llena. '
         'Libera memoria para conservar tu progreso.\nPulsa OK para continuar.'),
    92: ('The ranking could not be loaded.', "Le classement n'a pas pu être chargé.",
         'Impossibile caricare la classifica.', 'Die Rangliste konnte nicht geladen werden.',
         'No se pudo cargar la clasificación.'),
    101: ('Submit your score?', 'Envoyer ton score' + NB + '?', 'Inviare il punteggio?', 'Punkte senden?',
          '¿Enviar tu puntuación?'),
    102: ('Send your score?', 'Publier ton score' + NB + '?', 'Pubblicare il punteggio?', 'Punkte eintragen?',
          '¿Publicar tu puntuación?'),
    108: ('Log in', 'Connexion', 'Accesso', 'Anmelden', 'Entrar'),
    109: ('Your rank', 'Ton rang', 'La tua posizione', 'Dein Rang', 'Tu posición'),
    # GameBase draws the player's name right after 115, one font spacing on: the text ends in the gap.
    115: ('Play as' + NB, 'Jouer en tant que' + NB, 'Gioca come' + NB, 'Spielen als' + NB, 'Jugar como' + NB),
    116: ('Menu', 'Menu', 'Menu', 'Menü', 'Menú'),
    117: ('Loading...', 'Chargement...', 'Caricamento...', 'Lädt...', 'Cargando...'),
    119: ('to start', 'pour commencer', 'per iniziare', 'zum Starten', 'para empezar'),
    120: ('Top players', 'Meilleurs joueurs', 'Migliori giocatori', 'Beste Spieler', 'Mejores jugadores'),
    121: ('Time bonus:', 'Bonus de temps' + NB + ':', 'Bonus tempo:', 'Zeitbonus:', 'Bonus de tiempo:'),
    122: ('Attempt lost', 'Essai perdu', 'Tentativo perso', 'Versuch verloren', 'Intento perdido'),
    123: ('Attempts:', 'Essais' + NB + ':', 'Tentativi:', 'Versuche:', 'Intentos:'),
    124: ('Level:', 'Niveau' + NB + ':', 'Livello:', 'Level:', 'Nivel:'),
    125: ('Game over!\nYou have no attempts left.', 'Partie terminée' + NB + "!\nTu n'as plus d'essais.",
          'Partita finita!\nNon hai più tentativi.', 'Spiel vorbei!\nDu hast keine Versuche mehr.',
          '¡Fin de la partida!\nNo te quedan intentos.'),
    126: ('Extra attempt!', 'Essai en plus' + NB + '!', 'Tentativo extra!', 'Extra-Versuch!', '¡Intento extra!'),
    127: ("Time's up!", 'Temps écoulé' + NB + '!', 'Tempo scaduto!', 'Zeit abgelaufen!', '¡Se acabó el tiempo!'),
    128: ('No more moves!', 'Plus de coups' + NB + '!', 'Nessuna mossa!', 'Keine Züge mehr!',
          '¡No hay más jugadas!'),
    129: ('Level complete!', 'Niveau terminé' + NB + '!', 'Livello completato!', 'Level geschafft!',
          '¡Nivel completado!'),
    140: ('Time left: 10', 'Temps restant' + NB + ': 10', 'Tempo rimasto: 10', 'Restzeit: 10',
          'Tiempo restante: 10'),
    144: ('Hero', 'Héros', 'Eroe', 'Held', 'Héroe'),
    148: ('Wrong code!', 'Code incorrect' + NB + '!', 'Codice errato!', 'Falscher Code!', '¡Código incorrecto!'),
    149: ('Goal', 'But', 'Obiettivo', 'Ziel', 'Objetivo'),
    150: ('Note', 'Note', 'Nota', 'Hinweis', 'Nota'),
    151: ('Tip', 'Astuce', 'Consiglio', 'Tipp', 'Consejo'),
    207: ('You won a bonus! Press the left soft key to use it.',
          'Tu as gagné un bonus' + NB + "! Appuie sur la touche gauche pour l'utiliser.",
          'Hai vinto un bonus! Premi il tasto sinistro per usarlo.',
          'Du hast einen Bonus gewonnen! Drücke die linke Taste, um ihn zu nutzen.',
          '¡Has ganado un bonus! Pulsa la tecla izquierda para usarlo.'),
    208: ('A bonus gem! Match it to win a bonus.', 'Une gemme bonus' + NB + '! Aligne-la pour gagner un bonus.',
          'Una gemma bonus! Allineala per vincere un bonus.',
          'Ein Bonusstein! Reihe ihn ein, um einen Bonus zu gewinnen.',
          '¡Una gema bonus! Combínala para ganar un bonus.'),
    209: ('Gems can also be moved into an empty cell.', 'Les gemmes peuvent aussi aller dans une case vide.',
          'Le gemme si possono spostare anche in una casella vuota.',
          'Steine können auch auf ein leeres Feld ziehen.', 'Las gemas también pueden ir a una casilla vacía.'),
    210: ('Some gems are stuck in dirt. Match them to set them free.',
          'Certaines gemmes sont prises dans la boue. Aligne-les pour les libérer.',
          'Alcune gemme sono nel fango. Allineale per liberarle.',
          'Manche Steine stecken im Schmutz. Reihe sie ein, um sie zu befreien.',
          'Algunas gemas están en el barro. Combínalas para liberarlas.'),
    211: ('Marked cells must be cleared too.', 'Les cases marquées doivent aussi être vidées.',
          'Anche le caselle segnate vanno liberate.', 'Auch markierte Felder müssen geräumt werden.',
          'Las casillas marcadas también deben vaciarse.'),
    212: ('Some gems are buried. Match them to dig them out.',
          'Certaines gemmes sont enterrées. Aligne-les pour les déterrer.',
          'Alcune gemme sono sepolte. Allineale per dissotterrarle.',
          'Manche Steine sind vergraben. Reihe sie ein, um sie auszugraben.',
          'Algunas gemas están enterradas. Combínalas para desenterrarlas.'),
    213: ('A cursed gem! Clear it quickly.', 'Une gemme maudite' + NB + '! Fais-la vite disparaître.',
          'Una gemma maledetta! Eliminala in fretta.', 'Ein verfluchter Stein! Räume ihn schnell ab.',
          '¡Una gema maldita! Elimínala rápido.'),
    214: ('World 1 complete! A new world awaits you.', 'Monde 1 terminé' + NB + "! Un nouveau monde t'attend.",
          'Mondo 1 completato! Ti aspetta un nuovo mondo.', 'Welt 1 geschafft! Eine neue Welt wartet auf dich.',
          '¡Mundo 1 completado! Te espera un nuevo mundo.'),
    215: ('A new world begins. The levels get harder!',
          'Un nouveau monde commence. Les niveaux sont plus durs' + NB + '!',
          'Inizia un nuovo mondo. I livelli diventano più difficili!',
          'Eine neue Welt beginnt. Die Level werden schwerer!',
          'Empieza un nuevo mundo. ¡Los niveles son más difíciles!'),
    216: ('World 2 complete! Well done!', 'Monde 2 terminé' + NB + '! Bravo' + NB + '!',
          'Mondo 2 completato! Bravo!', 'Welt 2 geschafft! Gut gemacht!', '¡Mundo 2 completado! ¡Bien hecho!'),
    218: ('The demo ends here. Get the full game to play all levels!',
          'La démo s\'arrête ici. Procure-toi le jeu complet pour jouer à tous les niveaux' + NB + '!',
          'La demo finisce qui. Scarica il gioco completo per giocare tutti i livelli!',
          'Die Demo endet hier. Hol dir das volle Spiel für alle Level!',
          'La demo termina aquí. ¡Consigue el juego completo para jugar todos los niveles!'),
    219: ('Clear', 'Effacer', 'Cancella', 'Löschen', 'Borrar'),
}

# The same in every language: language names (5-9, each in its own language), the rating values
# (55-64 = "10".."1") and the default high-score names (103-107, at most 5 chars).
for i, name in enumerate(['English', 'Français', 'Italiano', 'Deutsch', 'Español']):
    TEXTS[5 + i] = (name,) * 5
for i in range(10):
    TEXTS[55 + i] = (str(10 - i),) * 5
for i, name in enumerate(['ANNA', 'BEN', 'CARLO', 'DORA', 'EMIL']):
    TEXTS[103 + i] = (name,) * 5

# Level texts 152-206 (LevelBoard.messageIds, index world * 25 + level).
LEVEL = ('World %d, level %d.\nTurn every cell to gold before the time runs out. %s',
         'Monde %d, niveau %d.\nDore toutes les cases avant la fin du temps. %s',
         'Mondo %d, livello %d.\nTrasforma tutte le caselle in oro prima che scada il tempo. %s',
         'Welt %d, Level %d.\nMache alle Felder golden, bevor die Zeit abläuft. %s',
         'Mundo %d, nivel %d.\nConvierte todas las casillas en oro antes de que se acabe el tiempo. %s')
EXTRA = (['Good luck!', 'Look for long chains.', 'Plan your moves ahead.', 'Keep an eye on the time bar.',
          'Bonus gems help a lot.'],
         ['Bonne chance' + NB + '!', 'Cherche les longues chaînes.', "Prévois tes coups à l'avance.",
          'Surveille la barre de temps.', 'Les gemmes bonus aident beaucoup.'],
         ['Buona fortuna!', 'Cerca le catene lunghe.', 'Pianifica le tue mosse.',
          "Tieni d'occhio la barra del tempo.", 'Le gemme bonus aiutano molto.'],
         ['Viel Glück!', 'Suche nach langen Ketten.', 'Plane deine Züge voraus.',
          'Behalte die Zeitleiste im Blick.', 'Bonussteine helfen sehr.'],
         ['¡Buena suerte!', 'Busca cadenas largas.', 'Planea tus jugadas.', 'Vigila la barra de tiempo.',
          'Las gemas bonus ayudan mucho.'])
for i in range(55):
    TEXTS[152 + i] = tuple(LEVEL[k] % (i // 25 + 1, i % 25 + 1, EXTRA[k][i % 5]) for k in range(5))
# The registration message of operators CNG (100) and IPC (91) says what 72 says.
TEXTS[91] = TEXTS[100] = TEXTS[72]


def escape(s):
    return s.replace('\\', '\\\\').replace('\n', '\\n')


# --- checks: glyph coverage and the widths the callers rely on (TextFont's rules in Python) ---
SPACING, WIDTHS = make_fonts.glyph_widths('mainfont')
_, STORY = make_fonts.glyph_widths('storyFont')


def width(s):
    return max(sum(WIDTHS[c] for c in line) + SPACING * max(len(line) - 1, 0) for line in s.split('\n'))


def line_count(s, avail):
    """TextFont.lineEnd/nextLine: break at ' ' (never U+00A0), or inside a word, or at '\\n'."""
    n, pos = 0, 0
    while pos < len(s):
        w, last, end = 0, -1, len(s)
        for i in range(pos, len(s)):
            c = s[i]
            if c == '\n':
                end = i
                break
            add = WIDTHS[c] + (SPACING if i > pos else 0)
            if w + add > avail and i > pos:
                end = i if c == ' ' else (last if last > pos else i)
                break
            if c == ' ':
                last = i
            w += add
        if end < len(s) and s[end] == '\n':
            pos = end + 1
        else:
            pos = end
            while pos < len(s) and s[pos] == ' ':
                pos += 1
        n += 1
    return n


def check():
    ok = True
    for lang_i, lang in enumerate(LANGS):
        for tid, texts in sorted(TEXTS.items()):
            t = re.sub(r'\{[0-9]\}', '', texts[lang_i])  # placeholders are filled, not drawn
            bad = [c for c in t if c != '\n' and c not in WIDTHS and c not in STORY]
            if bad:
                print('%s %d: no glyph for %r' % (lang, tid, bad))
                ok = False
        t = lambda i: TEXTS[i][lang_i]  # noqa: E731
        rules = [('126 < 168 px', width(t(126)) < 168),
                 ('140 contains "10"', '10' in t(140)),
                 ('10 contains {5}', '{5}' in t(10)),
                 ('37 contains {4}', '{4}' in t(37)),
                 ('86 <= 10 lines', line_count(t(86), 210) <= 10),
                 ('144 <= 5 chars', len(t(144)) <= 5),
                 ('116, 219 <= 100 px', width(t(116)) <= 100 and width(t(219)) <= 100)]
        rules += [('%d <= 152 px' % i, width(t(i)) <= 152)
                  for i in [1, 2, 5, 6, 7, 8, 9, 13, 17, 18, 20, 22] + list(range(29, 55)) if i not in (35, 37)]
        for name, good in rules:
            if not good:
                print('%s: %s fails' % (lang, name))
                ok = False
    return ok


if __name__ == '__main__':
    if not check():
        sys.exit(1)
    for lang_i, lang in enumerate(LANGS):
        lines = ['# %s string table, generated by tools/make_texts.py' % lang]
        lines += ['%d=%s' % (tid, escape(texts[lang_i])) for tid, texts in sorted(TEXTS.items())]
        with open(os.path.join(RES, lang + '.dat'), 'w', encoding='utf-8', newline='\n') as f:
            f.write('\n'.join(lines) + '\n')
